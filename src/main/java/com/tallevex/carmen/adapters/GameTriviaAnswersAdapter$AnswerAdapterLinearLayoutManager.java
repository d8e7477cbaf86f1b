/*
 * A LinearLayoutManager that can be created from XML attributes and turns off predictive item
 * animations.
 */
package com.tallevex.carmen.adapters;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;

public class GameTriviaAnswersAdapter$AnswerAdapterLinearLayoutManager extends LinearLayoutManager
{

    public GameTriviaAnswersAdapter$AnswerAdapterLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Returning false makes RecyclerView skip the extra pre-layout pass it uses for predictive
     * animations.
     */
    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
