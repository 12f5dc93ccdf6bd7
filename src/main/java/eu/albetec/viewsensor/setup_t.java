/*
 * Holds the twelve-byte setup of a sensor as separate fields, decoding a received message in
 * loadNew and re-encoding it in SaveNew. NumHead and MaxLenQuiete must be set before either call,
 * since they choose the quiet-time unit and whether bytes 5 and 9 carry a +1 offset. loadNew keeps
 * a raw copy in ldatiConf and passes each value through a clamping setter; SaveNew rebuilds
 * sdatiConf from the fields and reports whether any byte differs from that copy.
 */
package eu.albetec.viewsensor;

class setup_t {
    /**
     * loadNew copies this many chars, so mess must hold at least twelve.
     */
    public static final byte len_setup = 12;
    private final char[] ldatiConf = new char[len_setup];
    /**
     * Encoded bytes filled by SaveNew and read from outside the class.
     */
    public final char[] sdatiConf = new char[len_setup];
    private boolean mask;
    private boolean maskt;
    private boolean led;
    private boolean inDir;
    private boolean rptQuiete;
    private boolean tilt;
    private boolean tamfisso;
    private int MaskLevel;
    private int TiltLevel;
    private int filter;
    private int ombre1;
    private int ombre2;
    private int ombre3;
    private int trim1;
    private int trim2;
    private int trim3;
    private int lenQuiete;
    private int vAlt;
    private int vLMH;
    private int vPet;
    public int NumHead;
    public int MaxLenQuiete;

    void loadNew(char[] mess) {
        // Byte 2 counts quiet time in steps of 3 when MaxLenQuiete is 3, otherwise 6: a received
        // 18 gives 6 steps with base 3 and 3 steps with base 6.
        int Base = (MaxLenQuiete == 3) ? 3 : 6;
        System.arraycopy(mess, 0, ldatiConf, 0, len_setup);
        // Byte 0 bits 0 to 7 map in order to mask, mask temp, led, repeat quiet, tilt,
        // setTamFisso, direction and mask level.
        setMask(IsBitSet(mess[0], 0));
        setMaskTemp(IsBitSet(mess[0], 1));
        setLed(IsBitSet(mess[0], 2));
        setRptQuiete(IsBitSet(mess[0], 3));
        setTilt(IsBitSet(mess[0], 4));
        setTamFisso(IsBitSet(mess[0], 5));
        setDir(IsBitSet(mess[0], 6));
        setMaskLevel(IsBitSet(mess[0], 7) ? 1 : 0);
        setTiltLevel(IsBitSet(mess[1], 0) ? 1 : 0);
        setAlt(IsBitSet(mess[1], 1) ? 1 : 0);
        setPet(IsBitSet(mess[1], 2) ? 1 : 0);
        // Bits 3 to 5 of byte 1 hold LMH; setLMH turns the values 6 and 7 into 0.
        setLMH((mess[1] & 0x38) >> 3);
        setLenQuiete(mess[2] / Base);
        // Shade bytes are one higher than the stored field, so a received 0 becomes -1, as the
        // setters cap only the upper end. Byte 5 and byte 9 carry this offset only with more than
        // two heads.
        setOmbre1(mess[3] - 1);
        setOmbre2(mess[4] - 1);
        setOmbre3(mess[5] - ((NumHead > 2) ? 1 : 0));
        // Trims stay in received units and are capped at 100.
        setTrim1(mess[6]);
        setTrim2(mess[7]);
        setTrim3(mess[8]);
        setFilter(mess[9] - ((NumHead > 2) ? 1 : 0));
    }

    boolean SaveNew() {
        int Base = (MaxLenQuiete == 3) ? 3 : 6;
        // Bits are added rather than OR-ed; each weight is added at most once, so the sum equals
        // the OR.
        sdatiConf[0] = (char) (mask ? 1 : 0);
        sdatiConf[0] += maskt ? 2 : 0;
        sdatiConf[0] += led ? 4 : 0;
        sdatiConf[0] += rptQuiete ? 8 : 0;
        sdatiConf[0] += tilt ? 16 : 0;
        sdatiConf[0] += tamfisso ? 32 : 0;
        sdatiConf[0] += inDir ? 64 : 0;
        sdatiConf[0] += getMaskLevel() > 0 ? 128 : 0;
        sdatiConf[1] = (char) (TiltLevel > 0 ? 1 : 0);
        sdatiConf[1] += vAlt > 0 ? 2 : 0;
        sdatiConf[1] += vPet > 0 ? 4 : 0;
        // setLMH keeps vLMH at 5 or less, so the shift stays inside bits 3 to 5.
        sdatiConf[1] += vLMH << 3;
        sdatiConf[2] = (char) (lenQuiete * Base);
        sdatiConf[3] = (char) (ombre1 + 1);
        sdatiConf[4] = (char) (ombre2 + 1);
        // With two heads or fewer, byte 5 is echoed from the loaded copy and so never counts as
        // changed.
        sdatiConf[5] = (char) ((NumHead > 2) ? ombre3 + 1 : ldatiConf[5]);
        sdatiConf[6] = (char) trim1;
        sdatiConf[7] = (char) trim2;
        sdatiConf[8] = (char) trim3;
        sdatiConf[9] = (char) (filter + (NumHead > 2 ? 1 : 0));
        // Bytes 10 and 11 are never written here, so they compare as 0 against the loaded copy.
        byte i = 0;
        while (i < len_setup) {
            if (ldatiConf[i] != sdatiConf[i])
                break;
            i++;
        }
        // true when at least one byte differs from the loaded configuration
        return i < len_setup;
    }

    /**
     * 0 clears both flags, 1 sets mask only, 2 sets both; getAntiMask maps them back and reports 2
     * only when mask is also set.
     */
    void setAntiMask(int val) {
        setMask(val > 0);
        setMaskTemp(val == 2);
    }

    int getAntiMask() {
        return (getMask() ? (getMaskTemp() ? 2 : 1) : 0);
    }

    boolean getMask() {
        return mask;
    }

    void setMask(boolean test) {
        mask = test;
    }

    boolean getMaskTemp() {
        return maskt;
    }

    void setMaskTemp(boolean test) {
        maskt = test;
    }

    boolean getLed() {
        return led;
    }

    void setLed(boolean test) {
        led = test;
    }

    boolean getDir() {
        return inDir;
    }

    void setDir(boolean test) {
        inDir = test;
    }

    boolean getRptQuiete() {
        return rptQuiete;
    }

    void setRptQuiete(boolean test) {
        rptQuiete = test;
    }

    void setMaskLevel(int level) {
        MaskLevel = level;
    }

    int getMaskLevel() {
        return MaskLevel;
    }

    void setTiltLevel(int level) {
        TiltLevel = level;
    }

    int getTiltLevel() {
        return TiltLevel;
    }

    void setTamFisso(boolean test) {
        tamfisso = test;
    }

    boolean getTamFisso() {
        return tamfisso;
    }

    boolean getTilt() {
        return tilt;
    }

    void setTilt(boolean test) {
        tilt = test;
    }

    int getLenQuiete() {
        return lenQuiete;
    }

    void setLenQuiete(int value) {
        // Only the upper bound is enforced; a negative value is kept as given.
        value = (value > 6) ? 6 : value;
        lenQuiete = value;
    }

    int getOmbre1() {
        return ombre1;
    }

    void setOmbre1(int value) {
        value = (value > 2) ? 2 : value;
        ombre1 = value;
    }

    int getOmbre2() {
        return ombre2;
    }

    void setOmbre2(int value) {
        value = (value > 2) ? 2 : value;
        ombre2 = value;
    }

    int getOmbre3() {
        return ombre3;
    }

    void setOmbre3(int value) {
        value = (value > 2) ? 2 : value;
        ombre3 = value;
    }

    int getTrim1() {
        return trim1;
    }

    void setTrim1(int value) {
        value = (value > 100) ? 100 : value;
        trim1 = value;
    }

    int getTrim2() {
        return trim2;
    }

    void setTrim2(int value) {
        value = (value > 100) ? 100 : value;
        trim2 = value;
    }

    int getTrim3() {
        return trim3;
    }

    void setTrim3(int value) {
        value = (value > 100) ? 100 : value;
        trim3 = value;
    }

    int getFilter() {
        return filter;
    }

    void setFilter(int value) {
        // An out-of-range filter falls back to 0 instead of being capped, unlike the trims and
        // shades.
        value = (value > 5) ? 0 : value;
        filter = value;
    }

    int getAlt() {
        return vAlt;
    }

    void setAlt(int value) {
        value = (value > 1) ? 0 : value;
        vAlt = value;
    }

    int getLMH() {
        return vLMH;
    }

    void setLMH(int value) {
        value = (value > 5) ? 0 : value;
        vLMH = value;
    }

    int getPet() {
        return vPet;
    }

    void setPet(int value) {
        value = (value > 1) ? 0 : value;
        vPet = value;
    }

    public boolean IsBitSet(int b, int pos) {
        return (b & (1 << pos)) != 0;
    }
}
