package android.support.v4.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.EdgeEffect;

/**
 * Stand-in for the support library's EdgeEffectCompat (support-v4 is not served), which GraphView
 * calls: hands on to the framework's EdgeEffect.
 */
public class EdgeEffectCompat {
    private final EdgeEffect efeito;

    public EdgeEffectCompat(Context context) {
        efeito = new EdgeEffect(context);
    }

    public void setSize(int width, int height) {
        efeito.setSize(width, height);
    }

    public boolean isFinished() {
        return efeito.isFinished();
    }

    public boolean onPull(float deltaDistance) {
        efeito.onPull(deltaDistance);
        return true;
    }

    public boolean onRelease() {
        efeito.onRelease();
        return efeito.isFinished();
    }

    public boolean draw(Canvas canvas) {
        return efeito.draw(canvas);
    }
}
