/*
 * Edits the memo for one day, keyed by the int "date" extra of the starting intent. onCreate opens
 * a database connection that stays open until onDestroy, then loads any existing text and mark
 * colour. It shows a live count of characters left before the limit. The menu can save the text
 * and mark (insert or update, depending on whether a row exists), open the colour palette dialog,
 * or delete the memo after a confirmation. The palette dialog reports the chosen colour back
 * through onReturnValue.
 */
package com.TalveNix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

public class MemoEdit extends AppCompatActivity {

    private EditText editText;
    private ImageView markImg;
    private TextView textCount;
    private SimpleDao dao;
    private SQLiteDatabase db;
    /**
     * Static, so the current date key and text length are shared by every instance and outlive the
     * activity.
     */
    static int date_int;
    static int txtLength;
    /**
     * Used as an index into markImages, so it must stay within 0 to 7.
     */
    private static int markNum;
    int[] markImages = new int[]{ R.drawable.moon_def, R.drawable.moon_magenta, R.drawable.moon_purple, R.drawable.moon_blue, R.drawable.moon_green,
            R.drawable.moon_yellow, R.drawable.moon_pink, R.drawable.moon_orange };
    static final int MAXCOUNT = 300;     //memo maximum input character limit

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.memoedit);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setElevation(0);
        }

        MyDBHelper helper = new MyDBHelper(this, null, 1);
        db = helper.getReadableDatabase();

        dao = new SimpleDao(db);

        editText = findViewById(R.id.editText);
        textCount = findViewById(R.id.textCount);
        markImg = findViewById(R.id.markImg);

        //default text, date, countデフォルトの設定
        String txt = "";
        Intent intent = getIntent();
        int date = intent.getIntExtra("date", 0);
        date_int = date;

        // For a day with no memo, txt stays empty and markImg keeps the image from the layout.
        // markNum 0 means the default mark is saved.
        if(dao.isDate(date)){
            MyDBEntity entity = dao.getMemo(date_int);
            MyDBEntity entity_colorNo = dao.getMarkColor(date_int);
            txt = entity.getValue();
            markNum = entity_colorNo.getMarkColor();
            markImg.setImageResource(markImages[markNum]);
        }else{
            markNum = 0;
        }
        txtLength = txt.length();
        // Shows the characters left; for example, a 280-character memo gives "20".
        String length = Integer.toString(MAXCOUNT - txtLength);
        textCount.setText(length);
        editText.setText(txt);
        editText.setSelection(txt.length());

        //ソフトウェアキーボードで文字入力される度に実行するイベントのインスタンス作成
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each edit recomputes the count from the whole text. At 300 characters it shows
                // "0" in grey; at 305 it shows "-5" in red. Input is never cut off; the limit is
                // enforced only when saving.
                txtLength = s.length();
                String length = Integer.toString(MAXCOUNT - txtLength);
                textCount.setText(length);
                // 上限超過時は赤、それ以外は灰色
                int color = Color.RED;
                if(txtLength <=MAXCOUNT){
                    color = 0xFFAAAAAA;
                }
                textCount.setTextColor(color);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    protected void onDestroy() {
        // The connection opened in onCreate serves the lookup, save and delete calls for the whole
        // life of the screen, so it is closed only here.
        db.close();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_memoedit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){

            // 戻るボタンを押したとき
            case android.R.id.home:
                finish();
                break;

            // 入力メモをDBに保存し、前の画面へ戻る
            case R.id.menu_enter:
                // Over the limit, the tap does nothing and the screen stays open until the user
                // shortens the text.
                if (txtLength <= MAXCOUNT){
                    // Update is chosen when a row for the date already exists; otherwise a new row
                    // is inserted.
                    if (dao.isDate(date_int))
                        dao.update(date_int, markNum, editText.getText().toString());
                    else
                        dao.insert(date_int, markNum, editText.getText().toString());
                    finish();
                }
                break;

            //カラーパレットダイアログを表示
            case R.id.menu_palette:

                DialogFragment newFragment_listview = new ColorPaletteDialog();
                // ダイアログへ渡す値をセット
                Bundle args = new Bundle();
                // The dialog writes the colour for this date itself, so it needs the key in its
                // arguments.
                args.putInt("date",date_int);

                newFragment_listview.setArguments(args);
                FragmentTransaction ft_palette = getSupportFragmentManager().beginTransaction();
                // ダイアログ・フラグメント表示
                newFragment_listview.show(ft_palette, "dialog");
                break;

            //メモを削除
            case R.id.menu_trash:
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setMessage(getString(R.string.edit_delete_summary));
                alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dao.delete(date_int);
                        markNum = 0;
                        finish();
                    }
                });
                alertDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                //ダイアログを表示
                alertDialog.setCancelable(true);
                alertDialog.create().show();
                break;
        }
        return false;
    }

    /**
     * Called by ColorPaletteDialog after it has already written the colour to the database.
     * colorNumber must be 0 to 7 to index markImages.
     */
    public void onReturnValue(int colorNumber){

        markImg.setImageResource(markImages[colorNumber]);
        markNum = colorNumber;
    }

}
