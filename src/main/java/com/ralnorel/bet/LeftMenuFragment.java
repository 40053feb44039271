/*
 * Builds the app's side menu: it inflates the left_menu layout, forwards each section button's
 * click to the host activity's Listener, and hosts setting rows for language, odds format and time
 * zone. Menu-state updates decide which optional section buttons are visible, and settings-state
 * updates rebuild the odds-format list. The menu-state listener is added in onActivityCreated and
 * removed in onDestroyView, while the settings-state listener is added in onResume and removed in
 * onPause. The language and odds-format rows each open a group listing the non-current choices,
 * rebuilt from scratch whenever it opens. A layout-change listener scrolls an opening group into
 * view.
 */
package com.ralnorel.bet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

public class LeftMenuFragment extends BaseFragment implements MenuState.Listener, SettingsState.Listener {

    /**
     * Set in myAttach from the host activity, and every click handler below calls through it, so
     * attach must happen before any button can be pressed.
     */
    private Listener listener;
    /**
     * Elements are held as Object so the list can go straight into ToStringAdapter, but
     * initFromRight and showTimeZonePicker cast each one to TimeZoneWrapper, so every element must
     * be one.
     */
    ArrayList<Object> timeZones = Zones.getZones();

    /**
     * Attaches this fragment to the activity, which must implement {@link Listener}
     *
     * @param activity the activity that this fragment is currently associated with
     */
    @Override
    public void myAttach(Activity activity) {
        super.myAttach(activity);
        // Casting at attach time means a host that lacks Listener fails here with a readable
        // message, instead of at its first click.
        try {
            listener = (Listener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement LeftMenuListener");
        }
    }

    @Override
    public void onLanguageChanged(Language oldLanguage, Language newLanguage) {
        // The language callback can come when no view exists; returning early skips both the base
        // update and the language-list rebuild, which reads views from getView().
        if (getView() == null) {
            return;
        }
        super.onLanguageChanged(oldLanguage, newLanguage);
        updateLanguages();
    }

    /**
     * Inflates the left menu and wires up its buttons
     *
     * @param inflater           an inflater for this fragment
     * @param container          the container in which the fragment view should be inflated
     * @param savedInstanceState previously saved state
     * @return the view for this fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to container
        // itself.
        View v = inflater.inflate(R.layout.left_menu, container, false);

        // The search button is null-checked because some layouts may not have it; the sportsbook,
        // live betting, poker, casino, responsible gambling, FAQ, support and about buttons are
        // cast and used without a check, so every layout must contain them.
        if (v.findViewById(R.id.leftSearchButton) != null) {
            v.findViewById(R.id.leftSearchButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onLeftSearchButton();
                }
            });
        }
        ((CustomImageTextSimpleButton) v.findViewById(R.id.leftSportbookButton)).setListener(new CustomButton.Listener() {
            @Override
            public void onClick(View v) {
                listener.onLeftSportsbookButton();
            }
        });

        ((CustomImageTextSimpleButton) v.findViewById(R.id.leftLiveBettingButton)).setListener(new CustomButton.Listener() {
            @Override
            public void onClick(View v) {
                listener.onLeftLiveBettingButton();
            }
        });

        // Live games starts hidden and becomes visible only when onMenuStateChanged sees
        // state.showLiveGames.
        CustomImageTextSimpleButton leftLiveGamesButton = (CustomImageTextSimpleButton) v.findViewById(R.id.leftLiveGamesButton);
        if (leftLiveGamesButton != null) {
            leftLiveGamesButton.setVisibility(View.GONE);
            ((CustomImageTextSimpleButton) v.findViewById(R.id.leftLiveGamesButton)).setListener(new CustomButton.Listener() {
                @Override
                public void onClick(View v) {
                    listener.onLeftLiveGamesButton();
                }
            });
        }

        ((CustomImageTextSimpleButton) v.findViewById(R.id.leftOFCPokerButton)).setListener(new CustomButton.Listener() {
            @Override
            public void onClick(View v) {
                listener.onLeftOFCPokerButton();
            }
        });

        ((CustomImageTextSimpleButton) v.findViewById(R.id.leftCasinoButton)).setListener(new CustomButton.Listener() {
            @Override
            public void onClick(View v) {
                listener.onLeftCasinoButton();
            }
        });

        ((CustomImageTextSimpleButton) v.findViewById(R.id.leftResponsibleGamblingButton)).setListener(new CustomButton.Listener() {
            @Override
            public void onClick(View v) {
                listener.onLeftResponsibleGamblingButton();
            }
        });

        ((CustomImageTextSimpleButton) v.findViewById(R.id.leftFAQButton)).setListener(new CustomButton.Listener() {
            @Override
            public void onClick(View v) {
                listener.onLeftFAQButton();
            }
        });

        ((CustomImageTextSimpleButton) v.findViewById(R.id.leftSupportButton)).setListener(new CustomButton.Listener() {
            @Override
            public void onClick(View v) {
                listener.onLeftSupportButton();
            }
        });


        ((CustomImageTextSimpleButton) v.findViewById(R.id.leftAboutButton)).setListener(new CustomButton.Listener() {
            @Override
            public void onClick(View v) {
                listener.onLeftAboutButton();
            }
        });

        // The big support button starts hidden; on tablets onMenuStateChanged shows it only when
        // the big-button grid reports an odd visible count.
        CustomImageTextSimpleButton leftSupportBigButton = (CustomImageTextSimpleButton) v.findViewById(R.id.leftSupportBigButton);
        if (leftSupportBigButton != null) {
            leftSupportBigButton.setVisibility(View.GONE);
            ((CustomImageTextSimpleButton) v.findViewById(R.id.leftSupportBigButton)).setListener(new CustomButton.Listener() {
                @Override
                public void onClick(View v) {
                    // It triggers the same callback as leftSupportButton, so both support buttons
                    // lead to one action.
                    listener.onLeftSupportButton();
                }
            });
        }

        // Unlike its neighbours, promotions is not hidden here; it keeps its layout visibility
        // until onMenuStateChanged applies state.showPromotions.
        CustomImageTextSimpleButton leftPromotionsButton = (CustomImageTextSimpleButton) v.findViewById(R.id.leftPromotionsButton);
        if (leftPromotionsButton != null) {
            leftPromotionsButton.setListener(new CustomButton.Listener() {
                @Override
                public void onClick(View v) {
                    listener.onLeftPromotionsButton();
                }
            });
        }
        // Starts hidden; shown later only when state.showLiveCasino is set.
        CustomImageTextSimpleButton leftLiveCasinoButton = (CustomImageTextSimpleButton) v.findViewById(R.id.leftLiveCasinoButton);
        if (leftLiveCasinoButton != null) {
            leftLiveCasinoButton.setVisibility(View.GONE);
            leftLiveCasinoButton.setListener(new CustomButton.Listener() {
                @Override
                public void onClick(View v) {
                    listener.onLeftLiveCasinoButton();
                }
            });
        }
        // Starts hidden; shown later only when state.showStars_club is set.
        CustomImageTextSimpleButton left_stars_club_Button = (CustomImageTextSimpleButton) v.findViewById(R.id.left_stars_club_Button);
        if (left_stars_club_Button != null) {
            left_stars_club_Button.setVisibility(View.GONE);
            left_stars_club_Button.setListener(new CustomButton.Listener() {
                @Override
                public void onClick(View v) {
                    listener.onStarsClubButton();
                }
            });
        }
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the addListener in onResume, so settings changes are ignored while the
        // fragment is paused.
        getApi().getSettingsState().removeListener(this);
    }

    @Override
    public void onDestroyView() {
        // Removed before super.onDestroyView, pairing with the registration in onActivityCreated;
        // menu updates while paused still reach onMenuStateChanged as long as the view exists.
        getApi().getMenuState().removeListener(this);
        super.onDestroyView();
    }

    /**
     * Runs after onCreateView, so getView is non-null for initFromRight. The menu-state listener
     * is registered here and removed in onDestroyView, not in onPause.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        ((Main) getActivity()).getApi().getMenuState().addListener(this);
        // Fills the language, odds-format and time-zone rows once the view exists.
        initFromRight();
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Scrolls the menu's ScrollView so v's top edge is at the top; v.getY() is relative to v's
     * parent, so the target matches the scroll offset when that parent is the scroll content. Any
     * exception, such as a missing view, is printed and ignored.
     */
    void showView(View v) {
        try {
            ((ScrollView) getView().findViewById(R.id.scrollView)).smoothScrollTo(0, (int) v.getY());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Attached to the language and odds-format groups; when a group grows, as when it turns from
     * GONE to VISIBLE, it scrolls just far enough to bring the group's bottom edge into view. It
     * reads the fragment's getView(), so it needs this fragment's view to exist.
     */
    class OnLayoutChangeListenerShowEnd implements View.OnLayoutChangeListener {

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            int h = bottom - top;
            int oldH = oldBottom - oldTop;

            // A shrinking group, such as one being collapsed, never causes a scroll.
            if (oldH > h) {
                return;
            }
            try {
                ScrollView sv = (ScrollView) getView().findViewById(R.id.scrollView);
                // top and bottom come in the group's parent coordinates, which the code compares
                // directly with the scroll position.
                int currentBottom = sv.getScrollY() + sv.getHeight();
                // If the group's bottom is already at or above the visible bottom, no scroll is
                // needed.
                if (currentBottom >= bottom) {
                    return;
                }
                // Example: a 200px group with top 800 and bottom 1000 in an 800px scroll view at
                // scrollY 0 gives currentBottom 800, below 1000, so it scrolls to 800 - (800 -
                // 200) = 200, putting the group's bottom exactly at the viewport's bottom edge.
                sv.smoothScrollTo(0, top - (sv.getHeight() - h));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * load right menu
     */
    private void initFromRight() {

        // Called from onActivityCreated after onCreateView, but it still returns if there is no
        // view.
        View v = getView();
        if (v == null) {
            return;
        }

        // Both choice groups are filled before their toggle buttons are wired, so the header
        // labels show the current values from the start.
        updateCoef();


        updateLanguages();
        CustomImageTextSimpleButton rightChangeLanguageButton = (CustomImageTextSimpleButton) v.findViewById(R.id.rightChangeLanguageButton);
        ImageView iview = rightChangeLanguageButton.getIconAsImage();
        if (iview != null) {
            // Removes any tint from the language icon so it is drawn with its own colours.
            iview.clearColorFilter();
        }
        rightChangeLanguageButton.setListener(new CustomButton.Listener() {
            @Override
            public void onClick(View clicked) {
                // Opening the group rebuilds the list first, so it always omits the language
                // current at that moment; a second click just collapses it.
                View view = v.findViewById(R.id.rightChangeLanguageGroup);
                if (view != null) {
                    if (view.getVisibility() == View.VISIBLE) {
                        view.setVisibility(View.GONE);
                    } else {
                        updateLanguages();
                        view.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        // Scrolls the language group into view when it opens, since it can extend past the visible
        // part of the menu.
        v.findViewById(R.id.rightChangeLanguageGroup).addOnLayoutChangeListener(new OnLayoutChangeListenerShowEnd());
        final CustomImageTextSimpleButton rightChangeCoef = (CustomImageTextSimpleButton) v.findViewById(R.id.rightChangeCoefFormatButton);
        rightChangeCoef.setListener(new CustomButton.Listener() {
            @Override
            public void onClick(View clicked) {
                View view = v.findViewById(R.id.rightChangeCoefFormatGroup);
                if (view != null) {
                    if (view.getVisibility() == View.VISIBLE) {
                        view.setVisibility(View.GONE);
                    } else {
                        // Rebuilt on each opening so the list omits whichever format is current at
                        // that moment.
                        updateCoef();
                        view.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        v.findViewById(R.id.rightChangeCoefFormatGroup).addOnLayoutChangeListener(new OnLayoutChangeListenerShowEnd());

        CustomImageTextSimpleButton rightChangeTimeZone = (CustomImageTextSimpleButton) v.findViewById(R.id.rightChangeTimeZoneButton);
        // The label shows the matching zone's offset text when the API's time zone equals a zone
        // in the list; otherwise it falls back to the raw time zone ID.
        TimeZone tz = ((Main) getActivity()).getApi().getTimeZone();
        boolean usedRealZone = false;

        // The double cast through a raw ArrayList is unchecked; a non-TimeZoneWrapper element
        // would throw ClassCastException inside this loop.
        for (TimeZoneWrapper zone : (ArrayList<TimeZoneWrapper>) (ArrayList) timeZones) {
            if (tz.equals(zone.timeZone)) {
                usedRealZone = true;
                rightChangeTimeZone.getValue().setText(zone.toOffset());
                break;
            }
        }
        if (!usedRealZone) {
            rightChangeTimeZone.getValue().setText(tz.getID());
        }
        // Flagged not to translate, like the language name and code, because the text is a literal
        // offset or ID.
        rightChangeTimeZone.getValue().setTag(R.string.TEXT_TRANSLATE, false);
        rightChangeTimeZone.setListener(new CustomButton.Listener() {
            @Override
            public void onClick(View v) {
                showTimeZonePicker();
            }
        });
    }

    @Override
    public void onSettingsStateChanged(SettingsState state) {
        updateCoef();

    }

    /**
     * Shows the current coefficient on the header button and rebuilds the group with one button
     * per other coefficient, in the map's iteration order. Choosing one collapses the group,
     * relabels the header at once, and calls setFormat behind a progress bar that is hidden on
     * both outcomes; on error a network error is shown, and the header keeps the new label.
     */
    private void updateCoef() {
        View v = getView();
        if (v == null) {
            return;
        }
        final ViewGroup container = (ViewGroup) v.findViewById(R.id.rightChangeCoefFormatGroup);
        final Map<String, Coefficient> coef = Coefficient.coefficients;
        final Coefficient currentCoef = ((Main) getActivity()).getApi().getCoefficient();

        final CustomImageTextSimpleButton rightChangeCoefButton = (CustomImageTextSimpleButton) v.findViewById(R.id.rightChangeCoefFormatButton);
        // OBJECT_TAG holds the format's map key and TEXT_TAG the resolved display string.
        rightChangeCoefButton.setTag(R.string.OBJECT_TAG, currentCoef.getId());
        String txt = getResources().getString(currentCoef.getTextId());
        rightChangeCoefButton.getValue().setTag(R.string.TEXT_TAG, txt);
        rightChangeCoefButton.getValue().setText(txt);

        // Clears previous choice buttons without requesting a layout; the addView calls below
        // cause the relayout.
        container.removeAllViewsInLayout();
        LayoutInflater inflater = getActivity().getLayoutInflater();

        Iterator<Map.Entry<String, Coefficient>> it = coef.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Coefficient> entry = it.next();
            final String id = entry.getKey();
            Coefficient current = entry.getValue();

            // The current format is skipped by reference, so only the very object returned by
            // getCoefficient() is left out of the list.
            if (current != currentCoef) {
                final CustomImageTextSimpleButton b = (CustomImageTextSimpleButton) inflater.inflate(R.layout.icon_text_right_menu_item, container, false);
                if (BuildConfig.type == AppType.LT) {
                    // In LT builds each choice gets the form background colour instead of the
                    // layout's default.
                    b.setBackgroundColor(getResources().getColor(R.color.form_back));
                }
                b.findViewById(R.id.icon).setVisibility(View.GONE);

                b.setTag(R.string.OBJECT_TAG, id);
                b.getText().setText(current.getTextId());
                b.setListener(new CustomButton.Listener() {
                    @Override
                    public void onClick(View v2) {
                        container.setVisibility(View.GONE);
                        // The tag is a key taken from coefficients itself, so the lookup on the
                        // next line finds a value.
                        String newCoef = (String) v2.getTag(R.string.OBJECT_TAG);
                        rightChangeCoefButton.setTag(R.string.OBJECT_TAG, newCoef);
                        rightChangeCoefButton.getValue().setText(coef.get(newCoef).getTextId());
                        getLanguageManager().resetTransilations(rightChangeCoefButton.getValue());
                        getLanguageManager().updateTransilations(rightChangeCoefButton);
                        showProgressBar();
                        getApi().setFormat(newCoef, new RalnoRelAPI.ResponseListener() {
                            @Override
                            public void onResponse(Response response) {
                                hideProgressBar();
                            }

                            @Override
                            public void onError(Response response) {
                                showNetworkError();
                                hideProgressBar();
                            }
                        });
                    }
                });
                container.addView(b);
            }
        }
        // Every child except the last gets a bottom separator, so separators only come between
        // rows; for example 3 choices give lines under indices 0 and 1, and 0 or 1 choices give
        // none.
        int countChildren = container.getChildCount();
        for (int i = 0; i < countChildren - 1; i++) {
            View child = container.getChildAt(i);
            if (BuildConfig.type == AppType.LT) {
                child.setBackgroundDrawable(createFillLineBottom(getResources().getColor(R.color.form_back)));
            } else {
                child.setBackgroundDrawable(createLineBottom());
            }

        }

        // Translations and fonts are applied after the rebuild because the freshly inflated
        // buttons carry none yet.
        getLanguageManager().updateTransilations(rightChangeCoefButton);
        getLanguageManager().updateTransilations(container);
        getFontManager().updateFonts(container);
    }

    /**
     * update list of languages
     */
    public void updateLanguages() {
        // The header shows the current language either as its upper-cased code in an icon_text
        // view, if the button has one, or as its image or flag icon, then its name. The group
        // lists every other language in languagesOrder order.
        View v = getView();
        if (v == null) {
            return;
        }
        final ViewGroup container = (ViewGroup) v.findViewById(R.id.rightChangeLanguageGroup);
        final String language = ((Main) getActivity()).getApi().getLanguage();
        final CustomImageTextSimpleButton rightChangeLanguageButton = (CustomImageTextSimpleButton) v.findViewById(R.id.rightChangeLanguageButton);
        final Map<String, Language> languages = getLanguageManager().getLanguages();
        final ArrayList<String> languagesOrder = getLanguageManager().languagesOrder;

        rightChangeLanguageButton.setTag(R.string.OBJECT_TAG, language);
        // If the current id is not in the map, only the header's tag changes and its text and icon
        // stay as they were.
        Language currentLanguage = languages.get(language);
        if (currentLanguage != null) {
            TextView view = (TextView) rightChangeLanguageButton.findViewById(R.id.icon_text);
            if (view != null) {
                view.setTag(R.string.TEXT_TRANSLATE, false);
                view.setText(currentLanguage.code.toUpperCase());
            } else {
                if (currentLanguage.image != null) {
                    rightChangeLanguageButton.setImage(currentLanguage.image);
                } else {
                    rightChangeLanguageButton.setIconId(currentLanguage.flagIcon);
                }
            }
            rightChangeLanguageButton.getValue().setText(currentLanguage.name);
        }
        rightChangeLanguageButton.getValue().setTag(R.string.TEXT_TRANSLATE, false);

        container.removeAllViewsInLayout();
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Each id in languagesOrder must be a key of languages, because item is used without a
        // null check below.
        for (String langId : languagesOrder) {
            final Language item = languages.get(langId);
            // The current language is left out, so the group offers only languages to switch to.
            if (!langId.equals(language)) {
                final CustomImageTextSimpleButton b = (CustomImageTextSimpleButton) inflater.inflate(R.layout.language_item_inside, container, false);
                if (BuildConfig.type == AppType.LT) {
                    b.setBackgroundColor(getResources().getColor(R.color.form_back));
                }
                b.setTag(R.string.OBJECT_TAG, langId);
                // The flag is set first as a default; the branch below may replace it with a code
                // label or a custom image.
                b.setIconId(item.flagIcon);
                TextView view = (TextView) b.findViewById(R.id.icon_text);
                // Unlike the header, which shows the code whenever icon_text exists, list items
                // show the code only in LT builds.
                if (view != null && BuildConfig.type == AppType.LT) {
                    view.setTag(R.string.TEXT_TRANSLATE, false);
                    view.setText(item.code.toUpperCase());
                } else {
                    if (item.image != null) {
                        b.setImage(item.image);
                    } else {
                        b.setIconId(item.flagIcon);
                    }
                }

                ImageView iview = b.getIconAsImage();
                if (iview != null) {
                    iview.clearColorFilter();
                }

                b.getText().setText(item.name);
                b.setListener(new CustomButton.Listener() {
                    @Override
                    public void onClick(View v2) {
                        container.setVisibility(View.GONE);
                        // The tag is the languagesOrder id, which is also the key for
                        // languages.get below.
                        String lang = (String) v2.getTag(R.string.OBJECT_TAG);
                        rightChangeLanguageButton.setTag(R.string.OBJECT_TAG, lang);
                        final Language temp = languages.get(lang);
                        TextView view = (TextView) rightChangeLanguageButton.findViewById(R.id.icon_text);
                        if (view != null && BuildConfig.type == AppType.LT) {
                            view.setText(temp.code.toUpperCase());
                        } else {
                            if (temp.image != null) {
                                rightChangeLanguageButton.setImage(temp.image);
                            } else {
                                rightChangeLanguageButton.setIconId(temp.flagIcon);
                            }
                        }
                        // The host is told of the new id before the header's name is updated and
                        // before a menu-state refresh is requested; both callbacks of that request
                        // are empty.
                        listener.onSetLanguage(lang);
                        rightChangeLanguageButton.getValue().setText(temp.name);
                        getApi().updateMenuState(new RalnoRelAPI.ResponseListener() {
                            @Override
                            public void onResponse(Response response) {

                            }

                            @Override
                            public void onError(Response response) {

                            }
                        });
                    }
                });
                container.addView(b);
            }
            // This block sits inside the language loop, so it runs once per entry in
            // languagesOrder; the last pass leaves separators under all children but the last,
            // with translations and fonts applied.
            int countChildren = container.getChildCount();
            for (int i = 0; i < countChildren - 1; i++) {
                View child = container.getChildAt(i);
                if (BuildConfig.type == AppType.LT) {
                    child.setBackgroundDrawable(createFillLineBottom(getResources().getColor(R.color.form_back)));
                } else {
                    child.setBackgroundDrawable(createLineBottom());
                }
            }

            getLanguageManager().updateTransilations(container);
            getFontManager().updateFonts(container);
        }
    }

    /**
     * show timezone dialog
     */
    private void showTimeZonePicker() {
        // The ListView is built by hand and set as the dialog's content instead of using the
        // builder's own item list.
        ToStringAdapter adapter = new ToStringAdapter(getFontManager(), getActivity(), timeZones);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("");
        final ListView listView = new ListView(getActivity());
        Utils.updateListView(listView);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(adapter);
        listView.setDivider(getResources().getDrawable(R.drawable.divider));
        listView.setDividerHeight(getResources().getDimensionPixelSize(R.dimen.dividerHeight));

        TimeZone tz = ((Main) getActivity()).getApi().getTimeZone();
        // There is no break, so if several entries equal the current zone the last one wins; with
        // no match the list starts at the top. setSelection only positions the list and does not
        // mark a checked item.
        for (int i = 0; i < timeZones.size(); i++) {
            if (((TimeZoneWrapper) timeZones.get(i)).timeZone.equals(tz)) {
                listView.setSelection(i);
            }
        }

        builder.setView(listView);
        final Dialog dialog = builder.create();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dialog can outlive the fragment's view; then it just closes without changing
                // the time zone.
                View v = getView();
                if (v == null) {
                    dialog.dismiss();
                    return;
                }
                TimeZoneWrapper selected = (TimeZoneWrapper) parent.getItemAtPosition(position);
                CustomImageTextSimpleButton rightChangeTimeZone = (CustomImageTextSimpleButton) v.findViewById(R.id.rightChangeTimeZoneButton);
                // The header label is updated before the API's time zone is set.
                rightChangeTimeZone.getValue().setText(selected.toOffset());
                ((Main) getActivity()).getApi().setTimeZone(selected.timeZone);
                dialog.dismiss();
            }
        });
        // Tapping outside closes the dialog and leaves the time zone unchanged.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Dismissal is only logged; a choice is applied in the item click handler.
                Log.e("ComboBox", "onDismiss ");
            }
        });
        dialog.show();
    }

    @Override
    public void onResume() {
        ((Main) getActivity()).getApi().updateMenuState(null);
        // updateMenuState(null) asks for fresh menu state with no callback; the settings listener
        // added here pairs with the removal in onPause.
        getApi().getSettingsState().addListener(this);

        super.onResume();
    }

    @Override
    public void onMenuStateChanged(MenuState state) {

        // The ids below are looked up without null checks, although onCreateView null-checks some
        // of them, so the layout must contain every one.
        View v = getView();
        if (v == null) {
            return;
        }
        // On tablets the big support button is hidden first, so each call starts from hidden and
        // shows it again only when the visible count below is odd.
        if (Constants.TABLET) {
            v.findViewById(R.id.leftSupportBigButton).setVisibility(View.GONE);
        }
        if (state.showPromotions) {
            v.findViewById(R.id.leftPromotionsButton).setVisibility(View.VISIBLE);
        } else {
            v.findViewById(R.id.leftPromotionsButton).setVisibility(View.GONE);
        }
        if (state.showStars_club) {
            v.findViewById(R.id.left_stars_club_Button).setVisibility(View.VISIBLE);
        } else {
            v.findViewById(R.id.left_stars_club_Button).setVisibility(View.GONE);
        }
        if (state.showPoker) {
            v.findViewById(R.id.leftOFCPokerButton).setVisibility(View.VISIBLE);
        } else {
            v.findViewById(R.id.leftOFCPokerButton).setVisibility(View.GONE);
        }
        if (state.showCasino) {
            v.findViewById(R.id.leftCasinoButton).setVisibility(View.VISIBLE);
        } else {
            v.findViewById(R.id.leftCasinoButton).setVisibility(View.GONE);
        }
        if (state.showLiveCasino) {
            v.findViewById(R.id.leftLiveCasinoButton).setVisibility(View.VISIBLE);
        } else {
            v.findViewById(R.id.leftLiveCasinoButton).setVisibility(View.GONE);
        }
        if (state.showLiveGames) {
            v.findViewById(R.id.leftLiveGamesButton).setVisibility(View.VISIBLE);
        } else {
            v.findViewById(R.id.leftLiveGamesButton).setVisibility(View.GONE);
        }
        if (Constants.TABLET) {
            LeftGridView bigButtons = (LeftGridView) v.findViewById(R.id.bigButtons);
            if (bigButtons.countVisible() % 2 != 0) {
                v.findViewById(R.id.leftSupportBigButton).setVisibility(View.VISIBLE);
            }
            bigButtons.countVisible();
            // The grid is forced to two columns and re-laid out after the visibility changes
            // above.
            bigButtons.setColumnCount(2);
            bigButtons.requestLayout();
        }

    }

    /**
     * Event listener for events on the left menu buttons
     */
    public interface Listener {
        /**
         * Receives the language's map key, the same id stored in the choice button's OBJECT_TAG.
         */
        void onSetLanguage(String language);

        void onLeftSearchButton();

        void onLeftSportsbookButton();

        void onLeftLiveBettingButton();

        void onLeftLiveGamesButton();

        void onLeftPromotionsButton();

        void onLeftOFCPokerButton();

        void onLeftCasinoButton();

        void onLeftLiveCasinoButton();

        void onLeftResponsibleGamblingButton();

        void onLeftFAQButton();

        /**
         * Both the regular and the big support buttons call this.
         */
        void onLeftSupportButton();

        void onLeftAboutButton();

        void onStarsClubButton();
    }
}
