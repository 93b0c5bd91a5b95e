/*
 * Callback that receives a block of device data, a length value and a type code that selects how
 * to read it.
 */
package de.brinerix.eegcenter;

public interface INewSample {
    void callback(double[][] _aData, int _iLen, int _iType);
}
