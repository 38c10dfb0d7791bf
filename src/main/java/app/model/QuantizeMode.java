/*
 * Lists the quantize choices: off, eighth or sixteenth.
 */
package app.model;

public enum QuantizeMode {
    OFF,
    EIGHTH,
    SIXTEENTH
}
