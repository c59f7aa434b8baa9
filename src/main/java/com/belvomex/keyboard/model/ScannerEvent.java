/*
 * Mutable holder for one int scanner command, set by the constructor and replaceable later through
 * the setter.
 */
package com.belvomex.keyboard.model;

public class ScannerEvent {
    private int scannerCommand;

    public ScannerEvent(int scannerCommand) {
        this.scannerCommand = scannerCommand;
    }

    public int getScannerCommand() {
        return scannerCommand;
    }

    public void setScannerCommand(int scannerCommand) {
        this.scannerCommand = scannerCommand;
    }
}
