/*
 * Manages overlay dialogs, each kind (Dialog) keeping its own back stack of saved fragment
 * entries. Two container views take turns: a new or restored fragment goes into "second", is
 * animated in while "first" animates out, and then the two references are swapped, so "first"
 * always holds the visible fragment. A shared overlay view marks whether any dialog is open and is
 * faded in and out. init must run before any other call, since every path reads the views, manager
 * and main set there.
 */
package com.ralnorel.bet;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.HashMap;
import java.util.Stack;

public class DialogsStackManager {
  private final String LOG_TAG = DialogsStackManager.class.getSimpleName();

  public enum Dialog { ACCOUNT, SEARCH, ACCOUNT_MENU, DEPOSIT }

  /**
   * The dialog kind now on screen; null until the first add or show.
   */
  Dialog current;

  View first, second, overlay;
  FragmentManager manager;
  Main main;
  AnimationUtils animations;

  public DialogsStackManager(AnimationUtils animations) {
    this.animations = animations;
  }

  public void init(final View first, final View second, final View overlay,
      final FragmentManager manager, final Main main) {
    this.first = first;
    this.second = second;
    this.overlay = overlay;
    this.manager = manager;
    this.main = main;
    // Tapping the overlay closes everything except while the deposit dialog is current.
    overlay.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        if (current != Dialog.DEPOSIT) {
          close();
        }
      }
    });
  }

  /**
   * Filled lazily by getStack, so any Dialog key maps to a stack once it has been looked up.
   */
  final HashMap<Dialog, Stack<FragmentStackEntry>> stacks = new HashMap<>();

  /**
   * Counts add calls; on the very first add the old "first" container is hidden outright.
   */
  int adds;

  public int size() {
    return getStack(current).size();
  }

  public void show(Dialog target) {
    // Re-showing the current kind only re-animates it when the overlay was hidden; otherwise
    // nothing happens.
    if (target == current) {

      if (overlay.getVisibility() == View.GONE) {
        animateIn(target, first);
        showOverlay();
      }

      return;
    }

    // Saves the visible fragment under the old kind, then restores the target's saved top into
    // "second" before swapping; if the target's stack is empty, "second" keeps whatever it held.
    pushCurrent();
    Dialog oldCurrent = current;

    current = target;

    popCurrent();
    animateIn(target, second);
    animateOut(oldCurrent, first);

    if (overlay.getVisibility() == View.GONE) {
      first.setVisibility(View.GONE);
    }
    swapViews();
    showOverlay();
  }

  void animateIn(Dialog target, View v) {
    // The account menu slides down by the menu height, while others scale in; each path resets
    // what the other animation may have left behind (alpha and scale, or translation).
    if (target == Dialog.ACCOUNT_MENU) {
      v.setAlpha(1);
      v.setScaleX(1);
      v.setScaleY(1);
      animations.moveInFromUp(v,
          main.getResources().getDimensionPixelSize(R.dimen.account_menu_height));
    } else {
      v.setTranslationY(0);
      v.setTranslationX(0);
      animations.scaleIn(v);
    }
  }

  void animateOut(Dialog target, View v) {
    if (target == Dialog.ACCOUNT_MENU) {
      animations.moveOutToUp(v,
          main.getResources().getDimensionPixelSize(R.dimen.account_menu_height));
    } else {
      animations.scaleOut(v);
    }
  }

  public boolean canBack() {
    return overlay.getVisibility() == View.VISIBLE;
  }

  public void back() {
    // With nothing saved for the current kind, back closes the dialog; otherwise the previous
    // entry is restored and swapped in.
    if (size() == 0) {
      animations.scaleOut(first);
      hideOverlay();
    } else {
      popCurrent();
      animations.scaleIn(second);
      animations.scaleOut(first);
      swapViews();
    }
  }

  boolean isBundleEqual(Fragment fragment, Bundle a, Bundle b) {
    if (a == null && b == null) {
      return true;
    }

    if (a == null && b != null) {
      return false;
    }

    if (a != null && b == null) {
      return false;
    }

    // For Register fragments equal "step" values count as equal; if the steps differ, the full
    // bundle comparison still runs.
    if (fragment instanceof Register) {
      if (a.getInt("step") == b.getInt("step")) {
        return true;
      }
    }

    return Utils.equalBundles(a, b);
  }

  boolean isSameOnTop(final Dialog target, final Fragment fragment) {
    // For the current kind the visible fragment is compared by class name and arguments; for any
    // other kind, the top saved entry of its stack is compared instead.
    if (current == target) {
      final Fragment existed = manager.findFragmentById(first.getId());
      if (existed == null) {
        return false;
      }

      if (existed.getClass().getName().equals(fragment.getClass().getName())) {
        if (isBundleEqual(fragment, existed.getArguments(), fragment.getArguments())) {
          return true;
        }
      }
    } else {
      final Stack<FragmentStackEntry> stack = getStack(target);
      if (stack.size() == 0) {
        return false;
      }
      final FragmentStackEntry existed = stack.peek();
      if (existed.fname.equals(fragment.getClass().getName())) {
        if (isBundleEqual(fragment, existed.arguments, fragment.getArguments())) {
          return true;
        }
      }
    }

    return false;
  }

  public void add(Dialog target, Fragment fragment, String tag) {
    // Adding a fragment that is already on top just brings its dialog forward, with no new entry.
    if (isSameOnTop(target, fragment)) {
      show(target);
      return;
    }

    if (Dialog.ACCOUNT == target) {
      popSilent(target);
    }

    boolean isWas = manager.findFragmentById(first.getId()) != null;

    if (isWas && Dialog.ACCOUNT != current) {
      pushCurrent();
    }

    Dialog oldCurrent = current;
    FragmentTransaction t = manager.beginTransaction();
    t.setCustomAnimations(0, 0);
    // The new fragment goes into "second" and becomes "first" after swapViews below.
    t.replace(second.getId(), fragment, tag);
    t.commit();

    current = target;

    if (fragment instanceof BaseFragment) {
      ((BaseFragment) fragment).show(main);
    }

    animateIn(target, second);

    // With the overlay hidden there is nothing visible to animate out, so the old container is
    // simply hidden.
    if (overlay.getVisibility() == View.GONE) {
      first.setVisibility(View.GONE);
    } else {
      animateOut(oldCurrent, first);
    }

    if (adds == 0) {
      first.setVisibility(View.GONE);
    }

    ++adds;

    swapViews();

    if (overlay.getVisibility() == View.GONE) {
      showOverlay();
    }
  }

  boolean isVisible(Dialog target) {
    if (overlay.getVisibility() == View.GONE) {
      return false;
    }

    return (current == target);
  }

  /**
   * Creates the stack on first lookup, so the result is never null.
   */
  Stack<FragmentStackEntry> getStack(Dialog target) {
    if (stacks.get(target) == null) {
      stacks.put(target, new Stack<FragmentStackEntry>());
    }

    return stacks.get(target);
  }

  private void popCurrent() {
    Stack<FragmentStackEntry> stack = getStack(current);
    if (stack.size() > 0) {
      // The saved entry is rebuilt into a fresh fragment rather than reusing an old instance.
      Fragment fragment = stack.pop().recreate(main);
      FragmentTransaction t = manager.beginTransaction();
      t.setCustomAnimations(0, 0);
      t.replace(second.getId(), fragment);
      t.commit();

      if (fragment instanceof BaseFragment) {
        ((BaseFragment) fragment).show(main);
      }
    }
  }

  public void close() {
    clearAllStacks();

    // Only the ACCOUNT stack is emptied by clearAllStacks; stacks of other kinds keep their
    // entries for later show calls.
    animateOut(current, first);

    hideOverlay();
  }

  void clearAllStacks() {
    for (Dialog dialog : stacks.keySet()) {
      if (dialog == Dialog.ACCOUNT) {
        stacks.get(dialog).clear();
      }
    }
  }

  void clearStack(Dialog what) {
    getStack(what).clear();
  }

  private void popSilent(Dialog target) {
    Stack<FragmentStackEntry> stack = getStack(target);
    if (stack.size() > 0) {
      stack.pop();
    }
  }

  private void pushCurrent() {
    // The visible fragment is told it is hidden and then saved as an entry via
    // FragmentStackEntry.newEntry under the current kind.
    Fragment fragment = manager.findFragmentById(first.getId());
    Stack<FragmentStackEntry> stack = getStack(current);
    if (fragment instanceof BaseFragment) {
      ((BaseFragment) fragment).hide(main);
    }

    FragmentStackEntry entry = FragmentStackEntry.newEntry(manager, fragment);
    stack.push(entry);
  }

  // closes the current dialog and cleans up the stacks
  void hide() {
    close();
    clearAllStacks();
  }

  void showOverlay() {
    View overlay = this.overlay;
    // Fading only from GONE (and out only from VISIBLE below) keeps repeated calls from restarting
    // the animation.
    if (overlay.getVisibility() == View.GONE) {
      animations.fadeIn(overlay);
    }
  }

  void hideOverlay() {
    View overlay = this.overlay;
    if (overlay.getVisibility() == View.VISIBLE) {
      animations.fadeOut(overlay);
    }
  }

  private void swapViews() {
    View tmp = first;
    first = second;
    second = tmp;
  }
}
