// Stand-in for the info dialog of the dialog library called as c.c.a.a.c_2 (not served): an
// androidx AlertDialog with the title, message, icon on a coloured circle, button texts and
// colours, and button callbacks that the caller set. The negative button shows only once its
// text is set. A button click runs its callback and closes the dialog.
package c.c.a.a;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import c.c.a.a.j.a_2;

public class c_2 {
    private final Context context;
    private CharSequence title;
    private CharSequence message;
    private int circleColorRes;
    private int iconRes;
    private int iconColorRes;
    private boolean cancelable = true;
    private String positiveText;
    private int positiveBackgroundRes;
    private int positiveTextColorRes;
    private a_2 positiveClick;
    private String negativeText;
    private int negativeBackgroundRes;
    private int negativeTextColorRes;
    private a_2 negativeClick;

    public c_2(Context context) {
        this.context = context;
    }

    /** Title from a string resource. */
    public void l(int titleRes) {
        title = context.getString(titleRes);
    }

    /** Title. */
    public void m(CharSequence title) {
        this.title = title;
    }

    /** Message. */
    public void k(CharSequence message) {
        this.message = message;
    }

    /** Colour resource of the circle behind the icon. */
    public void h(int colorRes) {
        circleColorRes = colorRes;
    }

    /** Icon drawable resource and the colour resource it is tinted with. */
    public void j(int drawableRes, int colorRes) {
        iconRes = drawableRes;
        iconColorRes = colorRes;
    }

    public void g(boolean cancelable) {
        this.cancelable = cancelable;
    }

    /** Positive button text. */
    public void u(String text) {
        positiveText = text;
    }

    /** Positive button background colour resource. */
    public void w(int colorRes) {
        positiveBackgroundRes = colorRes;
    }

    /** Positive button text colour resource. */
    public void v(int colorRes) {
        positiveTextColorRes = colorRes;
    }

    /** Negative button text; the negative button shows only once this is set. */
    public void q(String text) {
        negativeText = text;
    }

    /** Negative button background colour resource. */
    public void s(int colorRes) {
        negativeBackgroundRes = colorRes;
    }

    /** Negative button text colour resource. */
    public void r(int colorRes) {
        negativeTextColorRes = colorRes;
    }

    /** Positive button callback. */
    public void t(a_2 click) {
        positiveClick = click;
    }

    /** Negative button callback. */
    public void p(a_2 click) {
        negativeClick = click;
    }

    /** Shows the dialog. */
    public void n() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(positiveText, (d, which) -> {
                    if (positiveClick != null) {
                        positiveClick.a();
                    }
                });
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, (d, which) -> {
                if (negativeClick != null) {
                    negativeClick.a();
                }
            });
        }
        if (iconRes != 0) {
            builder.setIcon(icon());
        }
        AlertDialog dialog = builder.show();
        colour(dialog.getButton(DialogInterface.BUTTON_POSITIVE), positiveBackgroundRes, positiveTextColorRes);
        colour(dialog.getButton(DialogInterface.BUTTON_NEGATIVE), negativeBackgroundRes, negativeTextColorRes);
    }

    // The icon, tinted, at half size in the middle of the coloured circle.
    private Drawable icon() {
        Drawable icon = ContextCompat.getDrawable(context, iconRes).mutate();
        if (iconColorRes != 0) {
            icon.setTint(ContextCompat.getColor(context, iconColorRes));
        }
        if (circleColorRes == 0) {
            return icon;
        }
        int w = icon.getIntrinsicWidth();
        int h = icon.getIntrinsicHeight();
        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        circle.getPaint().setColor(ContextCompat.getColor(context, circleColorRes));
        circle.setIntrinsicWidth(w);
        circle.setIntrinsicHeight(h);
        LayerDrawable layers = new LayerDrawable(new Drawable[]{circle, icon});
        layers.setLayerInset(1, w / 4, h / 4, w / 4, h / 4);
        return layers;
    }

    private void colour(Button button, int backgroundRes, int textColorRes) {
        if (button == null) {
            return;
        }
        if (backgroundRes != 0) {
            button.setBackgroundColor(ContextCompat.getColor(context, backgroundRes));
        }
        if (textColorRes != 0) {
            button.setTextColor(ContextCompat.getColor(context, textColorRes));
        }
    }
}
