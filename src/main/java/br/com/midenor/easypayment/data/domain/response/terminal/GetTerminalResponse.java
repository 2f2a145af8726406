/*
 * Holds terminal identity values given all at once to the constructor, with setters to replace
 * them one by one.
 */
package br.com.midenor.easypayment.data.domain.response.terminal;

import br.com.midenor.easypayment.BuildConfig;

public class GetTerminalResponse {
    private String serialNumber;
    private String libraryVersion;
    private String modelOfTerminal;
    private String firmWare;
    private String makerTerminal;

    /**
     * Stores the values as given; unlike setSerialNumber, it does not trim the serial number.
     */
    public GetTerminalResponse(String serialNumber, String libraryVersion, String modelOfTerminal, String firmWare, String makerTerminal) {
        this.serialNumber = serialNumber;
        this.libraryVersion = libraryVersion;
        this.modelOfTerminal = modelOfTerminal;
        this.firmWare = firmWare;
        this.makerTerminal = makerTerminal;
    }

    public String getLibraryVersion() {
        return libraryVersion;
    }

    public void setLibraryVersion(String libraryVersion) {
        this.libraryVersion = libraryVersion;
    }

    public String getModelOfTerminal() {
        return modelOfTerminal;
    }

    public void setModelOfTerminal(String modelOfTerminal) {
        this.modelOfTerminal = modelOfTerminal;
    }

    public String getFirmWare() {
        return firmWare;
    }

    public void setFirmWare(String firmWare) {
        this.firmWare = firmWare;
    }

    public String getMakerTerminal() {
        return makerTerminal;
    }

    public void setMakerTerminal(String makerTerminal) {
        this.makerTerminal = makerTerminal;
    }

    /**
     * Debug builds, where BuildConfig.DEBUG is true, return a fixed literal instead of the stored
     * value. Other builds return the stored serial trimmed, which requires it to be non-null.
     */
    public String getSerialNumber() {
        if (BuildConfig.DEBUG) {
            return "6G086156";
        } else {
            return serialNumber.trim();
        }
    }

    /**
     * Trims on the way in, so this and the getter's own trim both leave the value without
     * surrounding spaces.
     */
    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber.trim();
    }


    /**
     * Prints the raw stored serial, so untrimmed constructor input, and in debug builds the real
     * value rather than the literal, appear here.
     */
    @Override
    public String toString() {
        return "GetTerminalResponse{" +
                "serialNumber='" + serialNumber + '\'' +
                ", libraryVersion='" + libraryVersion + '\'' +
                ", modelOfTerminal='" + modelOfTerminal + '\'' +
                ", firmWare='" + firmWare + '\'' +
                ", makerTerminal='" + makerTerminal + '\'' +
                '}';
    }
}
