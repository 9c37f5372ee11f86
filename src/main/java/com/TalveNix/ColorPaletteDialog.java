/*
 * Shows a full-screen, untitled palette dialog on a transparent background, with eight image
 * buttons, for the memo whose date key arrives in the "date" argument. Each button calls setColor
 * with its index, 0 to 7. setColor writes that mark colour to the database for the date, tells the
 * hosting MemoEdit through onReturnValue so its mark image updates, and dismisses the dialog. The
 * host activity must be a MemoEdit, because setColor casts it to that type.
 */
package com.TalveNix;

import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import androidx.fragment.app.DialogFragment;

public class ColorPaletteDialog extends DialogFragment {

    private static Dialog dialog;
    private static int date;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The caller must set arguments that contain a "date" int; if the key is missing, getInt
        // returns 0.
        Bundle args = getArguments();

        date = args.getInt("date");

        dialog = new Dialog(getActivity());

        // requestFeature must run before setContentView below, otherwise the window rejects it, so
        // the window is configured first.
        if(dialog.getWindow() != null) {
            // タイトルなし・全画面表示に
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // 背景を透明に
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }


        // 画面外をタッチしたらダイアログを閉じる
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(R.layout.colorpalettedialog);

        //デフォルト
        ImageButton ibtn0 = dialog.findViewById(R.id.button);

        ibtn0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The index is both the stored colour code and the position in MemoEdit's
                // markImages array, so the button order must match that array.
                setColor(date, 0, dialog);
            }
        });

        //マゼンタ
        ImageButton ibtn1 = dialog.findViewById(R.id.button2);

        ibtn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setColor(date, 1, dialog);
            }
        });

        //紫
        ImageButton ibtn2 = dialog.findViewById(R.id.button3);

        ibtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setColor(date, 2, dialog);
            }
        });

        //青
        ImageButton ibtn3 = dialog.findViewById(R.id.button4);

        ibtn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setColor(date, 3, dialog);
            }
        });

        //緑
        ImageButton ibtn4 = dialog.findViewById(R.id.button5);

        ibtn4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setColor(date, 4, dialog);
            }
        });

        //黄色
        ImageButton ibtn5 = dialog.findViewById(R.id.button6);

        ibtn5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setColor(date, 5, dialog);
            }
        });

        //ピンク
        ImageButton ibtn6 = dialog.findViewById(R.id.button7);

        ibtn6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setColor(date, 6, dialog);
            }
        });

        //オレンジ
        ImageButton ibtn7 = dialog.findViewById(R.id.button8);

        ibtn7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setColor(date, 7, dialog);
            }
        });

        return dialog;
    }

    private void setColor(int date, int markColor, Dialog dialog){

        // Opens its own connection for this single update and closes it right away, separately
        // from the connection MemoEdit keeps open.
        MyDBHelper helper = new MyDBHelper(getActivity(), null, 1);
        SQLiteDatabase db = helper.getReadableDatabase();

        SimpleDao dao = new SimpleDao(db);

        dao.updateMarkColor(date, markColor);
        db.close();

        // getActivity() returns null once the dialog is detached. The callback is then skipped,
        // but the dialog is still dismissed.
        MemoEdit parent = (MemoEdit)getActivity();
        if(parent!=null)
            parent.onReturnValue(markColor);
        dialog.dismiss();
    }
}
