/*
 * Declares fixed identifiers for a Bluetooth service, its characteristic and a manufacturer, kept
 * as shared static constants.
 */
package de.norrebex.joinr.bluetooth;

public class BluetoothConstants
{
    // -----------------------------------------------------------------------------------------------------------------
    // Static & Members

    public static final String SERVICE_ID = "7B0FCD68-A8DE-4A6A-A62E-5344074F3D01";

    public static final String CHARACTERISTICS_ID = "4A56B824-924F-4112-B6DE-2A3E51588D96";

    public static final int MANUFACTURER_ID = 0xE0;
}
