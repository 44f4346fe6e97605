/*
 * Fills the widgetsGridControl grid with 30 MyButton views, each given the same background color
 * and wrap-content size. Both row and column specs use weight 1 and FILL, so the buttons share the
 * grid's spare space evenly; any exception is logged under "TestLayoutErrors".
 */
package com.lanvinix.smart.house;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayout;
import android.util.Log;
import android.view.ViewGroup;

import essentials.HelperClasses.MyButton;

public class TestActivity extends AppCompatActivity {
    GridLayout choice_grid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        try {
            choice_grid = (GridLayout) findViewById(R.id.widgetsGridControl);
            for (int i_row = 0; i_row < 30; i_row++) {
                MyButton myButton = new MyButton(this);

                GridLayout.LayoutParams params = new GridLayout.LayoutParams();

                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                // UNDEFINED lets GridLayout place each button in the next free cell instead of a
                // fixed row or column.
                params.rowSpec = GridLayout.spec(GridLayout.UNDEFINED, GridLayout.FILL, 1f);

                params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, GridLayout.FILL, 1f);



                if (myButton != null) {
                    myButton.setBackgroundColor(Color.parseColor("#607d8b"));
                    choice_grid.addView(myButton, params);
                }
            }
        } catch (Exception ex) {
            Log.e("TestLayoutErrors",ex.getMessage());
        }
    }
}
