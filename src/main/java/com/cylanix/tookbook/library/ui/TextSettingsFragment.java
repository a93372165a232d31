/*
 * Settings panel for the book reader that lets the user pick a theme, page margins, text size,
 * font and screen brightness. onCreateView first reads the stored margin, theme and font from
 * PrefUtils and the system brightness, and highlights the matching controls. It then wires
 * listeners that forward each change to the host activity. That activity must be a
 * ReadBookActivity, because every handler casts getActivity() to it. Private helpers keep exactly
 * one button per group in its active drawable, and a counter drops the font spinner's setup
 * callback.
 */
package com.cylanix.tookbook.library.ui;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.cylanix.tookbook.library.R;
import com.cylanix.tookbook.library.util.JavaScriptFunctions;
import com.cylanix.tookbook.library.util.PrefUtils;

/**
 * Display book's text settings
 *
 */
public class TextSettingsFragment extends Fragment {

    public static final String TAG = "TextSettings";

    /**
     * Set to the host activity in onAttach and swapped for the empty sDummyCallbacks in onDetach,
     * so it stops referring to the activity once detached.
     */
    private Callbacks mCallbacks;

    /**
     * Placeholder with no methods, since Callbacks declares none; only onDetach uses it.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
    };

    private  Button btnThemeLight, btnThemeDark, btnThemeYellow;
    private  Button btnMarginNarrow, btnMarginNormal, btnMarginWide;
    private  Button btnFontIncrease, btnFontDecrease;
    private ImageView brightnessHigher, brightnessLower;
    /**
     * Read once in onCreateView to pick which theme button starts highlighted; the click handlers
     * do not update it.
     */
    private int currentTheme;
    /**
     * Holds one of the PrefUtils margin constants read at creation; like currentTheme, clicks do
     * not update it.
     */
    private int currentMargin;
    private SeekBar settingsBrightness;

    // runs the theme change scripts on the reader's web view
    private JavaScriptFunctions javaScriptFunctions = new JavaScriptFunctions();

    /**
     * Declares no methods; onAttach only checks that the host activity implements it.
     */
    public interface Callbacks {

    }

    private Spinner spinnerSettingsFont;
    /**
     * Counts onItemSelected calls since the view was created. It is reset to 0 before the listener
     * is set, so the spinner's first callback after setup can be skipped.
     */
    private int spinnerCounter = 0;

    public TextSettingsFragment() {
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_text_settings, container, false);

        settingsBrightness = (SeekBar) rootView.findViewById(R.id.brightnessSeekbar);
        spinnerSettingsFont = (Spinner) rootView.findViewById(R.id.spinnerFont);

        btnThemeLight = (Button) rootView.findViewById(R.id.btnThemeLight);
        btnThemeDark = (Button) rootView.findViewById(R.id.btnThemeDark);
        btnThemeYellow = (Button) rootView.findViewById(R.id.btnThemeYellow);
        btnMarginWide = (Button) rootView.findViewById(R.id.btnMarginWide);
        btnMarginNormal = (Button) rootView.findViewById(R.id.btnMarginNormal);
        btnMarginNarrow = (Button) rootView.findViewById(R.id.btnMarginNarrow);
        btnFontIncrease = (Button) rootView.findViewById(R.id.btnTextSizeIncrease);
        btnFontDecrease = (Button) rootView.findViewById(R.id.btnTextSizeDecrease);

        brightnessHigher = (ImageView) rootView.findViewById(R.id.brightnessHigher);
        brightnessLower = (ImageView) rootView.findViewById(R.id.brightnessLower);

        SeekBarDelegate seekBarDelegate = new SeekBarDelegate();
        // System brightness runs from 0 to 255; -1 is the default returned when the setting cannot
        // be read.
        int curBrightnessValue = Settings.System.getInt(getActivity().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);

        settingsBrightness.setMax(255);
        // Progress is set before the listener is attached, so showing the current brightness does
        // not call setBrightness on the activity.
        settingsBrightness.setProgress(curBrightnessValue);
        settingsBrightness.setOnSeekBarChangeListener(seekBarDelegate);


        // load defaults values
        // SET MARGINS (30 narrow, 60 normal, 120 wide)
        currentMargin = PrefUtils.getInstance().getMargin(getActivity());

        // If the stored margin matches none of the three constants, no margin button is shown as
        // active.
        if (currentMargin == PrefUtils.PREF_MARGIN_NARROW) {
            setMarginsNarrow();
        } else if (currentMargin == PrefUtils.PREF_MARGIN_NORMAL) {
            setMarginsNormal();
        } else if (currentMargin == PrefUtils.PREF_MARGIN_WIDE) {
            setMarginsWide();
        }

        // SET THEME (0 light, 1 dark, 2 yellow)
        currentTheme = PrefUtils.getInstance().getTheme(getActivity());

        // Any other stored value leaves all three theme buttons unhighlighted.
        if (currentTheme == 0) {
            setThemeLight();
        } else if (currentTheme == 1) {
            setThemeDark();
        } else if (currentTheme == 2) {
            setThemeYellow();
        }

        //  apply selected theme and make it active
        btnThemeLight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setThemeLight();
                // The number passed uses the same 0/1/2 coding as the stored theme read above.
                javaScriptFunctions.jsChangeTheme(((ReadBookActivity) getActivity()).getWebView(), 0);
            }
        });

        btnThemeDark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setThemeDark();
                javaScriptFunctions.jsChangeTheme(((ReadBookActivity) getActivity()).getWebView(), 1);
            }
        });

        btnThemeYellow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setThemeYellow();
                javaScriptFunctions.jsChangeTheme(((ReadBookActivity) getActivity()).getWebView(), 2);
            }
        });


        // apply selected margins and make it active
        btnMarginNarrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMarginsNarrow();
                // The saved value is what onCreateView reads back to highlight a margin button
                // next time; it is written before the activity is asked to re-apply margins.
                PrefUtils.getInstance().setMargin(getActivity(), PrefUtils.PREF_MARGIN_NARROW);
                ((ReadBookActivity) getActivity()).changeMargins();
            }
        });

        btnMarginNormal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMarginsNormal();
                PrefUtils.getInstance().setMargin(getActivity(), PrefUtils.PREF_MARGIN_NORMAL);
                ((ReadBookActivity) getActivity()).changeMargins();
            }
        });

        btnMarginWide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMarginsWide();

                PrefUtils.getInstance().setMargin(getActivity(), PrefUtils.PREF_MARGIN_WIDE);
                ((ReadBookActivity) getActivity()).changeMargins();
            }
        });

        // increase text font

        btnFontIncrease.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ReadBookActivity) getActivity()).fontIncrease();
            }
        });

        // decrease text font
        btnFontDecrease.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ReadBookActivity) getActivity()).fontDecrease();
            }
        });

        // higher brightness btn
        brightnessHigher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentProgress = settingsBrightness.getProgress();
                // Steps up by 20 and stops at the SeekBar maximum. For example, 230 becomes 250,
                // and anything from 236 up becomes 255.
                if (currentProgress >= 236) currentProgress = 255;
                else currentProgress = currentProgress + 20;
                // When the value changes, setProgress also fires SeekBarDelegate, which sends the
                // same value to setBrightness before the explicit call below.
                settingsBrightness.setProgress(currentProgress);
                ((ReadBookActivity)getActivity()).setBrightness(currentProgress);
            }
        });

        // lower brightness btn
        brightnessLower.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentProgress = settingsBrightness.getProgress();
                // Steps down by 20 and stops at 0. For example, 100 becomes 80, and anything from
                // 20 down becomes 0.
                if (currentProgress <= 20) currentProgress = 0;
                else currentProgress = currentProgress - 20;
                settingsBrightness.setProgress(currentProgress);
                ((ReadBookActivity)getActivity()).setBrightness(currentProgress);
            }
        });

        // adapter for spinner fonts
        spinnerCounter = 0;
        // Font names come from the settingsFont array. A spinner position is compared with the
        // PrefUtils font value and passed as is to changeFont.
        ArrayAdapter<CharSequence> fontAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.settingsFont, R.layout.spinner_item);
        spinnerSettingsFont.setAdapter(fontAdapter);
        spinnerSettingsFont.setOnItemSelectedListener(new SpinnerItemClickListener());
        // The spinner's first onItemSelected after setup, whether caused by this selection or by
        // the initial layout, is the call the counter skips.
        spinnerSettingsFont.setSelection(PrefUtils.getInstance().getFont(getActivity()));

        return rootView;
    }

    /**
     * Marks the light button active with black text and resets the other two to the plain drawable
     * with white text; the dark and yellow variants do the same for their own button.
     */
    private void setThemeLight() {
        btnThemeLight.setBackgroundResource(R.drawable.btn_theme_active);
        btnThemeLight.setTextColor(Color.BLACK);
        btnThemeDark.setBackgroundResource(R.drawable.btn_theme);
        btnThemeDark.setTextColor(Color.WHITE);
        btnThemeYellow.setBackgroundResource(R.drawable.btn_theme);
        btnThemeYellow.setTextColor(Color.WHITE);
    }

    private void setThemeDark() {
        btnThemeLight.setBackgroundResource(R.drawable.btn_theme);
        btnThemeLight.setTextColor(Color.WHITE);
        btnThemeDark.setBackgroundResource(R.drawable.btn_theme_active);
        btnThemeDark.setTextColor(Color.BLACK);
        btnThemeYellow.setBackgroundResource(R.drawable.btn_theme);
        btnThemeYellow.setTextColor(Color.WHITE);
    }

    private void setThemeYellow() {
        btnThemeLight.setBackgroundResource(R.drawable.btn_theme);
        btnThemeLight.setTextColor(Color.WHITE);
        btnThemeDark.setBackgroundResource(R.drawable.btn_theme);
        btnThemeDark.setTextColor(Color.WHITE);
        btnThemeYellow.setBackgroundResource(R.drawable.btn_theme_active);
        btnThemeYellow.setTextColor(Color.BLACK);
    }

    /**
     * Shows the narrow button with its active drawable and the other two with their plain ones;
     * setMarginsNormal and setMarginsWide follow the same pattern.
     */
    private void setMarginsNarrow() {
        btnMarginWide.setBackgroundResource(R.drawable.btn_wide_margins);
        btnMarginNormal.setBackgroundResource(R.drawable.btn_medium_margins);
        btnMarginNarrow.setBackgroundResource(R.drawable.btn_narrow_margins_active);
    }

    private void setMarginsNormal() {
        btnMarginWide.setBackgroundResource(R.drawable.btn_wide_margins);
        btnMarginNormal.setBackgroundResource(R.drawable.btn_medium_margins_active);
        btnMarginNarrow.setBackgroundResource(R.drawable.btn_narrow_margins);
    }


    private void setMarginsWide() {
        btnMarginWide.setBackgroundResource(R.drawable.btn_wide_margins_active);
        btnMarginNormal.setBackgroundResource(R.drawable.btn_medium_margins);
        btnMarginNarrow.setBackgroundResource(R.drawable.btn_narrow_margins);
    }


    /**
     * Hands the chosen spinner position to the activity's changeFont. It is reached only from
     * SpinnerItemClickListener, after its counter and duplicate checks.
     */
    private void selectItem(int position) {

        Log.w("FONT selectItem", "" + position);

        ((ReadBookActivity) getActivity()).changeFont(position);

    }


    /**
     * Forwards each progress change of the brightness SeekBar to the activity. Because fromUser is
     * not checked, this includes changes made by setProgress from the brightness buttons.
     */
    class SeekBarDelegate implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            // Only the brightness SeekBar is acted on; progress from any other SeekBar using this
            // delegate is ignored.
            switch (seekBar.getId()) {
                case R.id.brightnessSeekbar:
                    ((ReadBookActivity) getActivity()).setBrightness(progress);
                    break;

                default:
                    break;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    /**
     * Listener for spinner fonts; ignores the first selection made when the spinner is set up
     */
    private class SpinnerItemClickListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            spinnerCounter++;
            // Example: the setup callback raises the counter to 1 and is dropped; the user's first
            // pick makes it 2 and is handled.
            if (spinnerCounter > 1) {
                int currentFont = PrefUtils.getInstance().getFont(getActivity());
                // Picking the font already stored does nothing. For example, with stored font 2,
                // choosing position 2 is skipped and position 3 calls changeFont(3).
                if (currentFont != position) {
                    selectItem(position);
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }

    }


    /**
     * Throws IllegalStateException when the host activity does not implement Callbacks, so
     * attaching to any other activity fails at once.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = sDummyCallbacks;
    }
}
