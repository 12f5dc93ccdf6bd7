package eu.albetec.viewsensor;

/**
 * The sensor identified on main_view: what its identification reply gave (type, version, serial,
 * and for types 30 and up the subtype and capability flags), what Componi derives from the type,
 * and the last parameters read from it.
 */
public class Sensore {
    // identificazione
    public int tipo, ver_h, ver_l, id1, id2, id3, rand1, rand2, sottotipo;
    public boolean valido = false;
    public String Nome = "";
    public boolean NewFormat, TipoMonolith;
    public int NumHead = 2;
    public int TipoForm, TipoSens;
    public String titHead1 = "", titHead2 = "", titHead3 = "";
    public int desHead1, desHead2, desHead3;
    public int MaxLenQuiete;
    public int MaxIntegrale = 1000;
    public double ADCBattery, ADCConv;
    // funzioni disponibili
    public boolean ConDir, ConTilt, ConAntiMask, ConQuiete, ConStatoTamper, ConBatteria, ConContatori;
    public boolean ConMaskLevel, ConTiltLevel, ConAttraversa;
    // parametri letti
    public int sensibil1, sensibil2, sensibil3;
    public boolean attenua1, attenua2, attenua3;
    public double batteria, temperat;

    /**
     * Fills the fields that depend on tipo. A type it does not know leaves valido false. For the
     * new format (tipo 30 and up) the capability flags read from the identification stay.
     */
    public void Componi(int ditta) {
        valido = true;
        NewFormat = tipo >= 30;
        TipoMonolith = tipo == 32;
        NumHead = (tipo == 31) ? 3 : 2;
        TipoSens = tipo;
        TipoForm = NewFormat ? 5 : tipo;
        // old format: battery and temperature come as raw readings
        ADCBattery = 20;
        ADCConv = 1;
        ConDir = ConTilt = ConAntiMask = ConQuiete = false;
        ConBatteria = NewFormat;
        ConContatori = NewFormat;
        MaxLenQuiete = 5;
        switch (tipo) {
            case 1:
                Nome = "Viper";
                titHead1 = "PIR1";
                titHead2 = "PIR2";
                ConStatoTamper = false;
                break;
            case 2:
                Nome = "Viper DT";
                titHead1 = "PIR";
                titHead2 = "MW";
                ConStatoTamper = false;
                break;
            case 3:
                Nome = "Moskito";
                titHead1 = "PIR1";
                titHead2 = "PIR2";
                TipoSens = 5;
                ConQuiete = true;
                ConStatoTamper = true;
                ConBatteria = true;
                break;
            case 4:
                Nome = "Kapture";
                titHead1 = "PIR";
                titHead2 = "MW";
                ConStatoTamper = false;
                break;
            case 30:
                Nome = "Duo";
                titHead1 = "PIR";
                titHead2 = "MW";
                desHead1 = 1;
                desHead2 = 3;
                ConDir = ConTilt = ConAntiMask = ConQuiete = true;
                MaxLenQuiete = 3;
                break;
            case 31:
                Nome = "Trio";
                titHead1 = "PIR1";
                titHead2 = "PIR2";
                titHead3 = "MW";
                desHead1 = 1;
                desHead2 = 2;
                desHead3 = 3;
                ConDir = ConTilt = true;
                break;
            case 32:
                Nome = "Monolith";
                titHead1 = "PIR";
                titHead2 = "MW";
                desHead1 = desHead2 = 4;
                ConAntiMask = ConQuiete = true;
                break;
            default:
                valido = false;
                break;
        }
    }
}
