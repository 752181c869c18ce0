// Stand-in for the chart library, which no registry reachable here serves: only what this project calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

/**
 * Draws one bar per entry above its x label, its height scaled to the largest value, in its set's
 * colour, with each set's label at the top and the description at the bottom right.
 */
public class BarChart extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BarData data;
    private String description = "";
    private boolean drawValueAboveBar = true;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public BarData getData() {
        return data;
    }

    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    public void setDescription(String description) {
        this.description = description;
        invalidate();
    }

    public void setDrawValueAboveBar(boolean drawValueAboveBar) {
        this.drawValueAboveBar = drawValueAboveBar;
        invalidate();
    }

    /** Draws the bars at once: this stand-in does not animate. */
    public void animateXY(int durationMillisX, int durationMillisY) {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float text = paint.getTextSize();
        float left = getPaddingLeft();
        float top = getPaddingTop() + 3 * text;
        float bottom = getHeight() - getPaddingBottom() - 3 * text;
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setColor(Color.BLACK);
        canvas.drawText(description, getWidth() - getPaddingRight(), getHeight() - getPaddingBottom() - text / 2, paint);
        // With no data, this stub draws only the description. The chart library instead draws its
        // no-data text.
        if (data == null || data.getXVals().isEmpty()) {
            return;
        }
        float max = 0;
        for (BarDataSet set : data.getDataSets()) {
            for (BarEntry entry : set.getEntries()) {
                max = Math.max(max, entry.getVal());
            }
        }
        float slot = (getWidth() - left - getPaddingRight()) / data.getXVals().size();
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < data.getXVals().size(); i++) {
            canvas.drawText(data.getXVals().get(i), left + slot * (i + 0.5f), bottom + 1.5f * text, paint);
        }
        float legendY = getPaddingTop() + 1.5f * text;
        for (BarDataSet set : data.getDataSets()) {
            paint.setColor(set.getColor());
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(set.getLabel(), left, legendY, paint);
            legendY += 1.5f * text;
            paint.setTextAlign(Paint.Align.CENTER);
            for (BarEntry entry : set.getEntries()) {
                float barTop = max > 0 ? bottom - (bottom - top) * entry.getVal() / max : bottom;
                float x = left + slot * entry.getXIndex();
                paint.setColor(set.getColor());
                canvas.drawRect(x + slot * 0.1f, barTop, x + slot * 0.9f, bottom, paint);
                String value = String.valueOf(Math.round(entry.getVal()));
                if (drawValueAboveBar) {
                    paint.setColor(Color.BLACK);
                    canvas.drawText(value, x + slot / 2, barTop - text / 2, paint);
                } else {
                    paint.setColor(Color.WHITE);
                    canvas.drawText(value, x + slot / 2, barTop + 1.2f * text, paint);
                }
            }
        }
    }
}
