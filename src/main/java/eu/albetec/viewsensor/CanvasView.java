package eu.albetec.viewsensor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The bar stream of one head: the latest frames as bars, one a frame, the newest on the right.
 * Height from valore (0 to 255); red while the alarm LED is on, orange while the head's LED is on,
 * yellow while it integrates, green otherwise; a blue mark where an and-time starts or ends. In
 * tech test it also draws each frame's integral against MaxInteg and the level of ValInteg.
 */
public class CanvasView extends View {
    public static final int MAX_BARRE = 60;
    public int sensibil;
    public int ValInteg;
    public int MaxInteg;
    public boolean InTechTest;
    public boolean NewFormat;
    public boolean attenua;
    public String titHead = "";
    public String titIntegr = "";
    private float livelloInteg;
    private final List<Barra> barre = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Works out the level of ValInteg on the MaxInteg scale, 0 to 1. */
    public void SetValInteg() {
        livelloInteg = (MaxInteg > 0) ? Math.min(1f, (float) ValInteg / MaxInteg) : 0;
        invalidate();
    }

    public void ClearBarre() {
        barre.clear();
        invalidate();
    }

    /** Keeps a copy, since the caller refills the same Barra for every frame. */
    public void AddBarr(Barra barra) {
        barre.add(new Barra(barra));
        if (barre.size() > MAX_BARRE) barre.remove(0);
        invalidate();
    }

    List<Barra> getBarre() {
        return barre;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        float passo = (float) w / MAX_BARRE;
        float x = w - passo * barre.size();
        canvas.drawColor(Color.WHITE);
        for (Barra b : barre) {
            paint.setColor(b.LAll ? Color.RED : b.Led ? 0xffff8c00 : b.integ ? 0xffe0c000 : 0xff2e7d32);
            canvas.drawRect(x + 1, h - (float) b.valore * h / 255, x + passo - 1, h, paint);
            if (b.IniTempoAnd || b.EndTempoAnd) {
                paint.setColor(Color.BLUE);
                canvas.drawRect(x, h - 8, x + passo, h, paint);
            }
            if (InTechTest && MaxInteg > 0) {
                paint.setColor(Color.BLACK);
                float y = h - Math.min(h, (float) b.integrale * h / MaxInteg);
                canvas.drawRect(x, y - 2, x + passo, y + 2, paint);
            }
            x += passo;
        }
        paint.setColor(Color.BLACK);
        if (InTechTest) canvas.drawLine(0, h * (1 - livelloInteg), w, h * (1 - livelloInteg), paint);
        paint.setTextSize(h / 6f);
        canvas.drawText(titHead + titIntegr + (attenua ? " ATT" : ""), 8, h / 6f + 4, paint);
    }
}
