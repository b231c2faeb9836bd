/*
 * A TableLayout that builds a rowsCount × columnsCount grid of equally sized, blank buttons, all
 * sharing one click listener, then fills them in order with usernames. setupInternalViews runs
 * only from the constructor, so the row and column setters change the stored counts without
 * rebuilding the grid. updateButtons writes each shown user's name into the first button whose
 * text is still empty and throws once none are left.
 */
package it.solvatia.waitercall.activities;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import it.solvatia.sharedlibraries.data.UserData;
import it.solvatia.sharedlibraries.helpers.ApplicationHelper;
import it.solvatia.waitercall.R;

import java.util.ArrayList;
import java.util.List;

public class ViewGrid extends TableLayout
{
    protected int rowsCount;
    protected int columnsCount;
    protected List<Button> buttonList;
    /**
     * Set on every button at build time; setOnButtonClickListener replaces it on all buttons
     * already in buttonList.
     */
    private OnClickListener onButtonClickListener;

    public ViewGrid(Context context, int rowsCount, int columnsCount, OnClickListener onButtonClickListener)
    {
        super(context);

        this.onButtonClickListener = onButtonClickListener;
        this.rowsCount = rowsCount;
        this.columnsCount = columnsCount;
        this.buttonList = new ArrayList<Button>();

        setupInternalViews();
    }

    public List<Button> getButtonList()
    {
        return buttonList;
    }

    /**
     * Replacing the list changes which buttons findFirstEmptyButton and setOnButtonClickListener
     * act on, not which buttons are in the layout.
     */
    public void setButtonList(List<Button> buttonList) {
        this.buttonList = buttonList;
    }

    public int getRowsCount()
    {
        return rowsCount;
    }

    public void setRowsCount(int rowsCount)
    {
        this.rowsCount = rowsCount;
    }

    public int getColumnsCount()
    {
        return columnsCount;
    }

    public void setColumnsCount(int columnsCount)
    {
        this.columnsCount = columnsCount;
    }

    public void setOnButtonClickListener(OnClickListener onButtonClickListener)
    {
        this.onButtonClickListener = onButtonClickListener;
        for (Button button : buttonList)
            button.setOnClickListener(onButtonClickListener);
    }

    private void setupInternalViews()
    {
        Button button;
        TableLayout.LayoutParams tableLayoutParams;
        TableRow.LayoutParams rowParams;
        TableRow row;

        buttonList.clear();
        float textSize = getContext().getResources().getInteger(R.integer.main_activity_button_text);

        // Weight sum equals the row count and each row has weight 1, so rows split the height
        // evenly; with 3 rows each gets one third.
        setWeightSum(rowsCount * 1.0f);

        for (int i = 0; i < rowsCount; i++)
        {
            row = new TableRow(getContext());
            // Zero height with weight 1 lets the weight alone decide each row's height.
            tableLayoutParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
            row.setLayoutParams(tableLayoutParams);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setWeightSum(columnsCount * 1.0f);

            for (int j = 0; j < columnsCount; j++)
            {
                button = new Button(getContext());
                // Zero width with weight 1 gives every column an equal share of the row width.
                rowParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 1.0f);
                rowParams.setMargins(1, 1, 1, 1);
                button.setLayoutParams(rowParams);
                button.setTextSize(textSize);
                // Empty text is what marks a button as free for findFirstEmptyButton.
                button.setText("");
                button.setOnClickListener(onButtonClickListener);

                button.setBackgroundResource(R.drawable.button_blue_layout);
                row.addView(button);
                buttonList.add(button);
            }

            addView(row);
        }
    }

    private Button findFirstEmptyButton()
    {
        Button res = null;

        // Scans in creation order, row by row and left to right; in a 2 × 3 grid the fourth button
        // is the first one in the second row.
        for (Button button : buttonList)
        {
            if (button.getText().toString().isEmpty())
            {
                res = button;
                break;
            }
        }

        return res;
    }

    /**
     * Skips the client's own username and hidden users, and never clears names already set, so a
     * second call fills only the buttons still empty. The error message is formatted with the
     * button count and the size of the whole users list, skipped users included.
     */
    public void updateButtons(List<UserData> users, Context context) throws Exception
    {
        Button emptyButton;

        for (UserData user : users)
        {
            if (!user.getUsername().equals(ApplicationHelper.getClientUsername(context)))
            {
                if (!user.getHiddenUser())
                {
                    emptyButton = findFirstEmptyButton();

                    if (emptyButton == null)
                    {
                        throw new Exception(getContext().
                            getString(R.string.error_button_grid_no_more_free_buttons,
                                buttonList.size(), users.size()));
                    }

                    emptyButton.setText(user.getUsername());
                }
            }
        }
    }

    public interface OnButtonClickListener
    {
        void onButtonClick(LinearLayout buttonsContainer, View clickedView);
    }
}
