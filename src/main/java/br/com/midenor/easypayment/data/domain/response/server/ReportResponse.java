/*
 * Holds report totals as strings: credit and debit amounts, an overall amount, and today's and
 * tomorrow's amounts. The accessors only get and set them, with no parsing, validation or XML
 * mapping, so callers must interpret the text themselves.
 */
package br.com.midenor.easypayment.data.domain.response.server;

public class ReportResponse {
    /**
     * Every field stays null until its setter runs.
     */
    private String creditAmount;

    private String debitAmmount;

    private String ammount;

    private String todayAmmount;

    private String tomorrowAmmount;

    public String getAmmount() {
        return ammount;
    }

    public void setAmmount(String ammount) {
        this.ammount = ammount;
    }

    public String getTodayAmmount() {
        return todayAmmount;
    }

    public void setTodayAmmount(String todayAmmount) {
        this.todayAmmount = todayAmmount;
    }

    public String getTomorrowAmmount() {
        return tomorrowAmmount;
    }

    public void setTomorrowAmmount(String tomorrowAmmount) {
        this.tomorrowAmmount = tomorrowAmmount;
    }

    public String getCreditAmount() {
        return creditAmount;
    }

    public void setCreditAmount(String creditAmount) {
        this.creditAmount = creditAmount;
    }

    public String getDebitAmmount() {
        return debitAmmount;
    }

    public void setDebitAmmount(String debitAmmount) {
        this.debitAmmount = debitAmmount;
    }
}
