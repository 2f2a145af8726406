/*
 * Extends the key settings with the inputs for continuing a chip transaction: amount and cashback,
 * flags for blacklist, online, PIN and terminal risk management, the floor limit, risk percentages
 * and TLV data. Only the amount and floor limit are reformatted on the way in. Every other setter
 * stores its value as given.
 */
package br.com.midenor.easypayment.data.domain.request;

import br.com.midenor.easypayment.util.CString;

public class GoOnChipInfo extends GetDataCardInfo {
	
	/**
	 * The boolean flags default to false, so any flag that is never set reports false.
	 */
	private boolean isBlackList;
	private String amount;
	private String cashBack;

	private boolean transacionOnline;
	private boolean pinRequired;
	private boolean terminalRiskManagement;
	private String terminalFloorLimit;

	private String thresholdValue;
    private String targetPercent;
	private String maximumTargetPercent;
	private String terminalPercentage;

	private String tlvData;

	public String getTlvData() {
		return tlvData;
	}

	public void setTlvData(String tlvData) {
		this.tlvData = tlvData;
	}

	public String getTerminalPercentage() {
		return terminalPercentage;
	}

	/**
	 * getAmmount and setAmmount are the accessors for amount. There is no getAmount.
	 */
	public String getAmmount() {
		return amount;
	}

	public void setAmmount(String amount) {
		// The amount goes through CString.paddingLeftZero to width 12, and the floor limit below
		// goes through it to width 8.
		this.amount = CString.paddingLeftZero(amount, 12); 
	}

	public String getCashBack() {
		return cashBack;
	}

	public void setCashBack(String cashBack) {
		this.cashBack = cashBack;
	}

	public boolean getIsBlackList() {
		return isBlackList;
	}


	public boolean getTransacionOnline() {
		return transacionOnline;
	}

	public void setTransacionOnline(boolean transacionOnline) {
		this.transacionOnline = transacionOnline;
	}

	public boolean getPinRequired() {
		return pinRequired;
	}

	public void setPinRequired(boolean pinRequired) {
		this.pinRequired = pinRequired;
	}

	public boolean getTerminalRiskManagement() {
		return terminalRiskManagement;
	}

	public void setTerminalRiskManagement(boolean terminalRiskManagement) {
		this.terminalRiskManagement = terminalRiskManagement;
	}

	public String getTerminalFloorLimit() {
		return terminalFloorLimit;
	}

	public void setTerminalFloorLimit(String terminalFloorLimit) {
		this.terminalFloorLimit = CString.paddingLeftZero(terminalFloorLimit, 8);
	}

	public String getThresholdValue() {
		return thresholdValue;
	}

	public void setThresholdValue(String thresholdValue) {
		this.thresholdValue = thresholdValue;
	}

	public String getMaximumTargetPercent() {
		return maximumTargetPercent;
	}

	public void setMaximumTargetPercent(String maximumTargetPercent) {
		this.maximumTargetPercent = maximumTargetPercent;
	}

	public void setTerminalPercentage(String terminalPercentage) {
		this.terminalPercentage = terminalPercentage;
	}

	/**
	 * Leaves out tlvData and the inherited key settings, so neither TLV content nor key material
	 * appears in the output.
	 */
	@Override
	public String toString() {
		return "GoOnChipInfo{" +
				"ammount='" + amount + '\'' +
				", cashback='" + cashBack + '\'' +
				", isBlackList='" + isBlackList + '\'' +
                ", transacionOnline='" + transacionOnline + '\'' +
                ", pinRequired='" + pinRequired + '\'' +
                ", terminalRiskManagement='" + terminalRiskManagement + '\'' +
                ", terminalFloorLimit='" + terminalFloorLimit + '\'' +
                ", targePercent='" + targetPercent + '\'' +
                ", thresholdValue='" + thresholdValue + '\'' +
                ", maximumTargetPercent='" + maximumTargetPercent + '\'' +
                ", terminalPercentage='" + terminalPercentage + '\'' +
                '}';
	}

	public void setIsBlackList(boolean isBlackList) {
		this.isBlackList = isBlackList;
	}
}
