package com.belvomex.keyboard.ime;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * The suggestion strip of the candidate bar: one word a cell, and a tap on a cell picks that
 * suggestion.
 */
public class CandidateView extends LinearLayout {

    private SoftKeyboard service;

    public CandidateView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setBackgroundColor(Color.parseColor("#F1F3F4"));
    }

    public void setService(SoftKeyboard service) {
        this.service = service;
    }

    /**
     * @param highlight marks the first suggestion after the typed word, the one that
     *                  auto-completion would put in its place
     */
    public void setSuggestions(List<String> suggestions, boolean completions, boolean typedWordValid,
                               boolean highlight) {
        clear();
        if (suggestions == null) {
            return;
        }
        for (int i = 0; i < suggestions.size(); i++) {
            TextView cell = new TextView(getContext());
            cell.setText(suggestions.get(i));
            cell.setTextSize(18);
            cell.setTextColor(Color.BLACK);
            cell.setGravity(Gravity.CENTER);
            cell.setPadding(24, 16, 24, 16);
            if (highlight && i == 1) {
                cell.setTypeface(Typeface.DEFAULT_BOLD);
                cell.setTextColor(Color.parseColor("#1565C0"));
            }
            final int index = i;
            cell.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    service.pickSuggestionManually(index);
                }
            });
            addView(cell);
        }
    }

    public void clear() {
        removeAllViews();
    }
}
