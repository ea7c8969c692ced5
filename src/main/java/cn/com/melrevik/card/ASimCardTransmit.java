package cn.com.melrevik.card;

/**
 * The abstract class is used to Communication with the simcard
 *
 */
public abstract class ASimCardTransmit {

    /**
     * Closes the channel to the card. SimCardOperation calls it through its simCardTransmit,
     * which is the BLEServiceOperate it wraps.
     */
    public abstract void closeService();

    /**
     * @param aid         application id
     * @param apdu        apdu data
     * @param nApduLen    apdu data length
     * @param apduRes     apdu data result
     * @param nApduResLen apdu data result length
     * @param flag        whether to use a logical channel
     */
    public abstract short transmitApdu(byte[] aid , byte[] apdu, short nApduLen, byte[] apduRes, short[] nApduResLen, boolean flag);


}
