// Stand-in for MPAndroidChart, written for this project; not the library itself.
package com.github.mikephil.charting.components;

// The legend is always a row of line forms centred at the bottom, the only options here.
public class Legend extends ComponentBase {
    public enum LegendForm { LINE }

    public enum LegendVerticalAlignment { BOTTOM }

    public enum LegendHorizontalAlignment { CENTER }

    public void setForm(LegendForm form) { }

    public void setVerticalAlignment(LegendVerticalAlignment alignment) { }

    public void setHorizontalAlignment(LegendHorizontalAlignment alignment) { }
}
