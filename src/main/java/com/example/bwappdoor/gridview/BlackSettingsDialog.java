/*
 * Shows four sliders for icon size, column count, row padding and the size of enabled icons. Each
 * slider is seeded from the stored settings and has a label that follows it. Values are written
 * back only when the dialog is dismissed. The dismiss listener then stores and saves them, and
 * pushes the new column count and layout into the activity's icons and into its main and edit
 * grids.
 */
package com.example.bwappdoor.gridview;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.bwappdoor.Cloud;
import com.example.bwappdoor.MainActivity;
import com.example.bwappdoor.R;

public class BlackSettingsDialog extends AlertDialog {
    private Cloud cloud = null;
    private MainActivity activity = null;

    public BlackSettingsDialog(MainActivity activity, Cloud c) {
        super(activity);
        this.activity = activity;
        cloud = c;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.diy);
        final TextView sizeText = (TextView)this.findViewById(R.id.blackitemsize_text);
        final SeekBar sizeValue = (SeekBar)this.findViewById(R.id.blackitemsize_value);
        sizeValue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is offset by 50, so slider position 0 means icon size 50, and a stored
                // size of 96 seeds progress 46.
                sizeText.setText("黑门图标大小："+(sizeValue.getProgress()+50));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        sizeValue.setProgress(cloud.getData().getIconSize()-50);
        // The label is set directly because setProgress fires no change callback when the stored
        // value equals the current progress, for example 0.
        sizeText.setText("黑门图标大小："+(sizeValue.getProgress()+50));

        final TextView countText = (TextView)this.findViewById(R.id.blackitemcount_text);
        final SeekBar countValue = (SeekBar)this.findViewById(R.id.blackitemcount_value);
        countValue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Columns are one more than progress, so the lowest slider position gives one
                // column.
                countText.setText("每排显示数量："+(countValue.getProgress()+1));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        countValue.setProgress(cloud.getData().getColumns()-1);
        countText.setText("每排显示数量："+(countValue.getProgress()+1));

        final TextView paddingText = (TextView)this.findViewById(R.id.blackpadding_text);
        final SeekBar paddingValue = (SeekBar)this.findViewById(R.id.blackpadding_value);
        paddingValue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Padding is kept as raw progress in dp; the adapters convert it to pixels.
                paddingText.setText("应用上下间距："+paddingValue.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        paddingValue.setProgress(cloud.getData().getBlackPadding());
        paddingText.setText("应用上下间距："+paddingValue.getProgress());

        final TextView enableSizeText = (TextView)this.findViewById(R.id.blackenablesize_text);
        final SeekBar enableSizeValue = (SeekBar)this.findViewById(R.id.blackenablesize_value);
        enableSizeValue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 2 and 1 select the first two labels, and any other value selects the
                // third.
                int selected_value = enableSizeValue.getProgress();
                enableSizeText.setText("已解冻图标大小："+(selected_value==2?"大":(selected_value==1?"中":"小")));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        enableSizeValue.setProgress(cloud.getData().getBlackEnableSize());
        enableSizeText.setText("已解冻图标大小："+(enableSizeValue.getProgress()==2?"大":(enableSizeValue.getProgress()==1?"中":"小")));

        this.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Reverses the seeding offsets: icon size is progress plus 50 and columns are
                // progress plus 1.
                cloud.getData().setIconSize(sizeValue.getProgress()+50);
                cloud.getData().setColumns(countValue.getProgress()+1);
                cloud.getData().setBlackEnableSize(enableSizeValue.getProgress());
                cloud.getData().setBlackPadding(paddingValue.getProgress());
                cloud.saveData();
                // Settings are saved before the grids are touched, so each refreshLayout reads the
                // new icon size and padding.
                activity.mainGridView.dragGrid.setNumColumns(cloud.getData().getColumns());
                activity.relayoutIcons(enableSizeValue.getProgress());
                // The edit grid's adapter exists only after edit mode has been entered at least
                // once.
                if (activity.mainGridView.dragAdapter != null)
                    activity.mainGridView.dragAdapter.refreshLayout();
                activity.gridView.setNumColumns(cloud.getData().getColumns());
                activity.gridAdapter.refreshLayout();
            }
        });
    }
}
