package eu.albetec.viewsensor;

import android.app.Application;

/**
 * Holds what the screens hand each other: the style and titles chosen on Select, the Bluetooth
 * link, the identified sensor, the live view and the tech mode.
 */
public class viewsensor extends Application {
    private int CurrStyle;
    private String AppTitolo;
    private String AppSottoTitolo;
    private int Ditta;
    private Blt blt;
    private Sensore sensore;
    private main_view view;
    private boolean InTechTest = false;

    public int get_CurrStyle() { return CurrStyle; }
    public void set_CurrStyle(int style) { CurrStyle = style; }

    public String get_AppTitolo() { return AppTitolo; }
    public void set_AppTitolo(String titolo) { AppTitolo = titolo; }

    public String get_AppSottoTitolo() { return AppSottoTitolo; }
    public void set_AppSottoTitolo(String titolo) { AppSottoTitolo = titolo; }

    public int get_Ditta() { return Ditta; }
    public void set_Ditta(int ditta) { Ditta = ditta; }

    public Blt get_blt() { return blt; }
    public void set_blt(Blt b) { blt = b; }

    public Sensore get_sensore() { return sensore; }
    public void set_sensore(Sensore s) { sensore = s; }

    public main_view get_view() { return view; }
    public void set_view(main_view v) { view = v; }

    public boolean get_InTechTest() { return InTechTest; }
    public void set_InTechTest(boolean tech) { InTechTest = tech; }
}
