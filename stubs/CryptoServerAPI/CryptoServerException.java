// Stand-in for Utimaco's CryptoServer API library (package CryptoServerAPI): the exception that
// CryptoServer calls throw, carrying the device's numeric error code. The codes the stand-in device
// (CryptoServerCXI) throws are listed, with their texts, in src/main/resources/utimaco/hsm_errors.
package CryptoServerAPI;

public class CryptoServerException extends Exception {
    /** The device's error code. */
    public int ErrorCode;

    public CryptoServerException(int errorCode, String message) {
        super(String.format("0x%08X: %s", errorCode, message));
        ErrorCode = errorCode;
    }
}
