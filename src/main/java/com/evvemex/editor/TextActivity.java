/*
 * Drives the text-editing screen by wiring option rows, seek bars and two horizontal lists to a
 * CustomTextView, which holds and draws the text. Tapping one of the four option rows flips its
 * toggle; opening a panel closes the other three and unchecks their toggles. The font list comes
 * from the asset folder, and a tapped item passes a Typeface to the view. The color list passes
 * hex strings to the view, or opens the view's color dialog from its first entry. Seek bars push
 * size, blur, offsets and a shadow color straight into the view, and saving asks for confirmation
 * before calling savebitmap and finishing.
 */
package com.evvemex.editor;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.IOException;

public class TextActivity extends Activity {

    RecyclerView recyclerView;
    HorizontalAdapter horizontalAdapter;
    ColorAdapter colorAdapter;
    Drawable bitmap;
    Button updatetext ;
    LinearLayout colorlayout,sizelayout,shadowlayout;
    AlertDialog alertDialog;
    Drawable color;
    ToggleButton fontToggle, colorToggle, size, shadow;
    EditText editText;
    Typeface typeface;
    String fontList[], colorList[];
    RecyclerView colorRecycler;
    CustomTextView customTextView;
    static Bitmap photo;
    ImageButton addText, done, back;
    LinearLayout fontLayout, offsetLayout,layoutfont;
    /**
     * Last color built from the shadow seek bar, written only when the user drags it.
     */
    int pickedShadowColor;
    SeekBar fontSize,blurseekbar,xoffset,yoffset,shadowColor;
    float scale;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text);
        // The screen width in pixels is read here only to size the shadow-color gradient further
        // down.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        TextActivity.this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int widthPixels = displayMetrics.widthPixels;
        scale = getResources().getDisplayMetrics().density;
        layoutfont=(LinearLayout)findViewById(R.id.layoutfont);
        layoutfont.setOnClickListener(clicklistener);
        colorlayout=(LinearLayout)findViewById(R.id.colorlayout);
        colorlayout.setOnClickListener(clicklistener);
        sizelayout=(LinearLayout)findViewById(R.id.sizeLayout);
        sizelayout.setOnClickListener(clicklistener);
        shadowlayout=(LinearLayout)findViewById(R.id.shadowLayout);
        shadowlayout.setOnClickListener(clicklistener);
        customTextView = (CustomTextView) findViewById(R.id.customView);
        fontToggle = (ToggleButton) findViewById(R.id.font);
        colorToggle = (ToggleButton) findViewById(R.id.color);
        fontLayout = (LinearLayout) findViewById(R.id.fontlayout);
        // This must run before HorizontalAdapter is created, because the adapter keeps this array.
        // If listing fails, fontList keeps its previous value.
        listAssetFiles("fonts");
        // Index 0 of this array is shown as the picker icon by ColorAdapter, so its hex value is
        // never used as a swatch.
        colorList = new String[]{"#000000", "#f44236", "#e91d62",
                "#9c26b0", "#6739b6", "#3e50b4", "#02a8f4", "#4baf4f", "#ccdb38", "#fec107", "#ff9700",
                "#ff5521", "#795549",};
        // Both adapters keep these arrays as given, so the arrays must be filled before this
        // point.
        horizontalAdapter = new HorizontalAdapter(fontList, TextActivity.this);
        colorAdapter = new ColorAdapter(colorList, TextActivity.this);
        recyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
        recyclerView.setAdapter(horizontalAdapter);
        colorRecycler = (RecyclerView) findViewById(R.id.color_recycler);
        colorRecycler.setAdapter(colorAdapter);
        addText = (ImageButton) findViewById(R.id.addText);
        addText.setOnClickListener(clicklistener);
        size = (ToggleButton) findViewById(R.id.size);
        offsetLayout = (LinearLayout) findViewById(R.id.offsetLayout);
        shadow = (ToggleButton) findViewById(R.id.shadow);
        fontSize = (SeekBar) findViewById(R.id.fontSize);
        fontSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The raw progress goes to the view as the font size, so the bar's range, set in
                // the layout, is the range of sizes.
                customTextView.setFontSize(seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        blurseekbar =(SeekBar)findViewById(R.id.blurseek);
        blurseekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The raw progress goes to the view as the shadow blur amount.
                customTextView.setBlurness(seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        xoffset=(SeekBar)findViewById(R.id.xoffsetseek);
        xoffset.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The progress value is used directly as the shadow offset.
                customTextView.setShadowDx(seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        yoffset=(SeekBar)findViewById(R.id.yoffsetseek);
        yoffset.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The progress value is used directly as the shadow offset.
                customTextView.setShadowDy(seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        done = (ImageButton) findViewById(R.id.save_text);
        done.setOnClickListener(clicklistener);
        back = (ImageButton) findViewById(R.id.text_back);
        back.setOnClickListener(clicklistener);
        shadowColor=(SeekBar)findViewById(R.id.shadowSeek);
        // The gradient runs across four fifths of the screen width minus 80 pixels. For example, a
        // 1080-pixel-wide screen gives 864 - 80 = 784 pixels. Past that length, CLAMP repeats the
        // last color, white.
        Shader shader = new LinearGradient(0, 0,widthPixels * 4 / 5f - 80, 0, new int[]{Color.BLACK, Color.BLUE,
                Color.GREEN, Color.CYAN, Color.RED, Color.MAGENTA, Color.YELLOW, Color.WHITE}, null, Shader.TileMode.CLAMP);
        // A plain rectangle painted with the gradient replaces the bar's progress drawable, so the
        // bar itself shows the colors to pick from.
        ShapeDrawable shapeDrawable = new ShapeDrawable(new RectShape());
        Paint paint = shapeDrawable.getPaint();
        paint.setShader(shader);
        shadowColor.setProgressDrawable(shapeDrawable);
        // Seven segments of 256 steps give a maximum of 1792. Progress is reset to 0 first, and
        // this programmatic change does not pick a color because of the fromUser check below.
        shadowColor.setProgress(0);
        shadowColor.setMax(256 * 7);
        shadowColor.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Channels that a segment does not set stay at 0.
                int r = 0;
                int b = 0;
                int g = 0;
                // Only drags by the user change the color, so calls to setProgress from code leave
                // pickedShadowColor and the view untouched.
                if (fromUser) {
                    // Map the progress onto the seven segments of the gradient shown on the bar
                    if (progress < 256) {
                        // In the first segment only blue rises, so progress 100 gives (0, 0, 100).
                        b = progress;
                    } else if (progress < 256 * 2) {
                        // Green rises from 0 while blue falls. At progress 300, g is 44 and b is
                        // 211.
                        g = progress % 256;
                        b = 255 - progress % 256;
                    } else if (progress < 256 * 3) {
                        // Green stays full while blue rises again, so progress 600 gives 600 % 256
                        // = 88, which is (0, 255, 88).
                        g = 255;
                        b = progress % 256;
                    } else if (progress < 256 * 4) {
                        // Red rises while green and blue fall together, so progress 800 gives 32,
                        // which is (32, 223, 223).
                        r = progress % 256;
                        g = 255 - progress % 256;
                        b = 255 - progress % 256;
                    } else if (progress < 256 * 5) {
                        // Progress 1100 gives 1100 % 256 = 76, which is (255, 0, 76).
                        r = 255;
                        g = 0;
                        b = progress % 256;
                    } else if (progress < 256 * 6) {
                        // Progress 1300 gives 20, which is (255, 20, 235).
                        r = 255;
                        g = progress % 256;
                        b = 255 - progress % 256;
                    } else {
                        r = 255;
                        g = 255;
                        // The last segment subtracts instead of taking a modulo, because at the
                        // maximum of 1792 the value 256 must be clamped to 255 rather than wrap to
                        // 0.
                        b = Math.min(255, progress - 256 * 6);
                    }
                    // Alpha is fixed at 255, so every picked shadow color is fully opaque.
                    pickedShadowColor = Color.argb(255, r, g, b);
                    customTextView.changeShadowColor(pickedShadowColor);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * One listener serves the four option rows and the add, save and back buttons, and it
     * dispatches on the clicked view's id.
     */
    View.OnClickListener clicklistener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.layoutfont:
                    // The row, not the toggle, receives the click, so the toggle's state is
                    // flipped by hand and then read back to decide whether to open or close.
                    fontToggle.setChecked(!fontToggle.isChecked());
                    if (!fontToggle.isChecked()) {
                        recyclerView.setVisibility(View.GONE);
                    } else {
                        // Opening the font list closes the color, size and shadow panels and
                        // unchecks their toggles, which keeps a single panel open.
                        colorToggle.setChecked(false);
                        colorRecycler.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                        fontLayout.setVisibility(View.GONE);
                        size.setChecked(false);
                        offsetLayout.setVisibility(View.GONE);
                        shadow.setChecked(false);
                    }
                    break;

                case R.id.colorlayout:
                    colorToggle.setChecked(!colorToggle.isChecked());
                    if (!colorToggle.isChecked()) {
                        colorRecycler.setVisibility(View.GONE);
                    } else {
                        colorRecycler.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                        fontToggle.setChecked(false);
                        fontLayout.setVisibility(View.GONE);
                        size.setChecked(false);
                        offsetLayout.setVisibility(View.GONE);
                        shadow.setChecked(false);
                    }
                    break;
                case R.id.addText:
                    // The view adds its text first, then every panel is closed and every toggle
                    // unchecked.
                    customTextView.addText();
                    fontLayout.setVisibility(View.GONE);
                    size.setChecked(false);
                    recyclerView.setVisibility(View.GONE);
                    fontToggle.setChecked(false);
                    colorToggle.setChecked(false);
                    colorRecycler.setVisibility(View.GONE);
                    offsetLayout.setVisibility(View.GONE);
                    shadow.setChecked(false);
                    break;

                case R.id.sizeLayout:
                    // Same pattern as the font row: closing hides only this panel, and opening
                    // hides the other three.
                    size.setChecked(!size.isChecked());
                    if (!size.isChecked()) {
                        fontLayout.setVisibility(View.GONE);
                    } else {
                        fontLayout.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                        fontToggle.setChecked(false);
                        colorRecycler.setVisibility(View.GONE);
                        colorToggle.setChecked(false);
                        offsetLayout.setVisibility(View.GONE);
                        shadow.setChecked(false);
                    }
                    break;

                case R.id.shadowLayout:
                    // Same pattern again, this time for the shadow offsets panel.
                    shadow.setChecked(!shadow.isChecked());
                    if (!shadow.isChecked()) {
                        offsetLayout.setVisibility(View.GONE);
                    } else {
                        colorRecycler.setVisibility(View.GONE);
                        colorToggle.setChecked(false);
                        recyclerView.setVisibility(View.GONE);
                        fontToggle.setChecked(false);
                        fontLayout.setVisibility(View.GONE);
                        size.setChecked(false);
                        offsetLayout.setVisibility(View.VISIBLE);
                    }
                    break;

                case R.id.save_text:
                    new AlertDialog.Builder(TextActivity.this)
                            .setTitle("Save Image")
                            .setMessage("Do you want to apply changes ? ")
                            .setPositiveButton("Apply",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The view saves its bitmap before the activity
                                            // finishes. Cancel only closes the dialog, and the
                                            // edits stay on screen.
                                            customTextView.savebitmap();
                                            finish();
                                            dialog.dismiss();
                                        }
                                    }
                            ).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                    break;

                case R.id.text_back:
                    // The back button goes through the same exit confirmation as the system back
                    // key.
                    onBackPressed();
                    break;
            }
        }
    };

    @Override
    public void onBackPressed() {
        // The default back behavior is replaced, so the activity finishes only when Ok is pressed
        // in the confirmation dialog.
        new AlertDialog.Builder(TextActivity.this)
                .setTitle("Exit")
                .setMessage("All Changes will be lost? ")
                .setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                                dialog.dismiss();

                            }
                        }
                ).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Lists the font file names, and each item is drawn in its own font.
     */
    public class HorizontalAdapter extends RecyclerView.Adapter<HorizontalAdapter.MyViewHolder> {

        String[] horizontalList;
        Context context;
        Bitmap photo;

        public HorizontalAdapter(String[] horizontalList, Context context) {
            this.horizontalList = horizontalList;
            this.context = context;
        }

        @Override
        public HorizontalAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fontview, parent, false);
            return new HorizontalAdapter.MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(HorizontalAdapter.MyViewHolder holder, final int position) {

            // The file name at this position is logged each time a row is bound.
            Log.d("Tag", "position" + horizontalList[position]);

            // Asset listing returns names relative to the folder, so "fonts/" is added back here.
            // The activity's shared typeface field is overwritten on every bind.
            typeface = Typeface.createFromAsset(TextActivity.this.getAssets(), "fonts/" + horizontalList[position]);
            holder.txtview.setTypeface(typeface);
            holder.txtview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The font is built again from the captured position, because by the time of
                    // the click the shared field may hold the typeface of whichever row was bound
                    // last.
                    typeface = Typeface.createFromAsset(TextActivity.this.getAssets(), "fonts/" + horizontalList[position]);
                    customTextView.setFontStyle(typeface);
                }
            });
        }

        @Override
        public int getItemCount() {
            return horizontalList.length;
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            TextView txtview;

            public MyViewHolder(final View view) {
                super(view);
                txtview = (TextView) view.findViewById(R.id.text);
            }
        }
    }

    /**
     * Shows the picker icon at index 0 and a tinted swatch for every other hex string in the
     * array.
     */
    public class ColorAdapter extends RecyclerView.Adapter<ColorAdapter.MyViewHolder> {

        String[] horizontalList;
        Context context;
        Bitmap photo;

        public ColorAdapter(String[] horizontalList, Context context) {
            this.horizontalList = horizontalList;
            this.context = context;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.colorview, parent, false);
            return new ColorAdapter.MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ColorAdapter.MyViewHolder holder, final int position) {

            // The first entry opens the color picker, the others are fixed colors
            if (position == 0) {
                // The picker bitmap is decoded again each time position 0 is bound and is kept in
                // this adapter's photo field.
                photo = BitmapFactory.decodeResource(getResources(), R.drawable.picker);
                holder.imageView.setImageBitmap(photo);
            } else {
                // mutate gives this item its own drawable state, so the color filter does not tint
                // other drawables loaded from the same resource.
                Drawable swatch = ContextCompat.getDrawable(TextActivity.this, R.drawable.face_color).mutate();
                // SRC_IN keeps the swatch's shape and fills it with the parsed color.
                swatch.setColorFilter(Color.parseColor(horizontalList[position]), PorterDuff.Mode.SRC_IN);
                holder.imageView.setImageDrawable(swatch);
            }
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The captured position decides the action: index 0 opens the view's color
                    // dialog, and any other index applies that hex string.
                    if (position == 0) {
                        customTextView.colorDialog();
                    } else {
                        customTextView.setColorFont(horizontalList[position]);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return horizontalList.length;
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            ImageView imageView;
            View view;

            public MyViewHolder(final View v) {
                super(v);
                view = v;
                imageView = (ImageView) view.findViewById(R.id.color_icon);
            }
        }
    }


    /**
     * On IOException the stack trace is printed and fontList is left as it was.
     */
    private void listAssetFiles(String path) {
        try {
            // The returned names carry no folder prefix, and they become the font list's items in
            // this order.
            fontList = getAssets().list(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for text in a dialog. Done hands the entered string to the view and closes every option
     * panel.
     */
    public void textDialog() {
        Log.d("dailog", "dialog()");
        float width = getResources().getDisplayMetrics().widthPixels;

        AlertDialog.Builder dialog = new AlertDialog.Builder(
                TextActivity.this, R.style.MyAlertDialogStyle);
        dialog.setTitle("Add Text");

        final EditText input = new EditText(TextActivity.this);
        input.setHint("Enter text below");
        // An eight-digit hex string is parsed by Color.parseColor as alpha, red, green, blue.
        input.setHintTextColor(Color.parseColor("#e1e1e1e1"));
        input.setTextColor(Color.parseColor("#757575"));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT);
        input.setLayoutParams(lp);
        dialog.setView(input);

        dialog.setPositiveButton("Done", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The text is passed as typed, so an empty string also reaches the view.
                customTextView.changeText(input.getText().toString());
                recyclerView.setVisibility(View.GONE);
                colorRecycler.setVisibility(View.GONE);
                fontLayout.setVisibility(View.GONE);
                offsetLayout.setVisibility(View.GONE);
                fontToggle.setChecked(false);
                colorToggle.setChecked(false);
                size.setChecked(false);
                shadow.setChecked(false);
                dialog.dismiss();
            }
        });
        dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        dialog.show();

    }
}
