// Stand-in for the HoloGraphLibrary graph library's PieSlice: own code, only what this app uses.
package com.echo.holographlibrary;

public class PieSlice {

    int mColor;
    private float mValue;
    private float mGoalValue;

    public void setColor(int color) {
        mColor = color;
    }

    public float getValue() {
        return mValue;
    }

    public void setValue(float value) {
        mValue = value;
    }

    public float getGoalValue() {
        return mGoalValue;
    }

    public void setGoalValue(float goalValue) {
        mGoalValue = goalValue;
    }
}
