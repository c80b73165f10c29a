/*
 * A LinearLayout with a fade animation that sets the panel to GONE when the animation ends. The
 * animation is loaded from R.anim.fade, and its duration comes from the SlidingPanel styleable, or
 * 300 ms if unset. Only the panel's visibility is carried across instance state, through a
 * Parcelable SavedState that writes it after the superclass state.
 */
package com.mivorio.dev531981.app579990;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * A LinearLayout that hides itself when an animation using its listener ends
 */
public class SlidingPanel extends LinearLayout {

	/**
	 * The duration is in milliseconds and is replaced by the styleable's first attribute when the
	 * layout sets it.
	 */
	private int duration = 300;
	private boolean animating = false;
	private Animation fadeAnimation = null;
	/**
	 * Any animation given this listener hides the panel when it ends, not only fadeAnimation.
	 */
	Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		@Override
		public final void onAnimationEnd(Animation animation) {
			setVisibility(GONE);
		}

		@Override
		public final void onAnimationRepeat(Animation animation) {
		}

		@Override
		public final void onAnimationStart(Animation animation) {
		}
	};

	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		duration = a.getInt(0, duration);
		a.recycle();
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
		fadeAnimation.setDuration(duration);
		fadeAnimation.setAnimationListener(animationListener);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		SavedState state = new SavedState(super.onSaveInstanceState());
		state.visibility = getVisibility();
		return state;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// The state must be the SavedState produced by onSaveInstanceState, because it is cast
		// without a check.
		SavedState saved = (SavedState) state;
		super.onRestoreInstanceState(saved.getSuperState());
		setVisibility(saved.visibility);
	}

    static class SavedState extends View.BaseSavedState {
        int visibility;

        SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * The fields are read back in the same order writeToParcel writes them: superclass state
         * first, then visibility.
         */
        private SavedState(Parcel in) {
            super(in);
            visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        /**
         * Parcelable uses this CREATOR to rebuild SavedState from a Parcel when the view is
         * restored.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
