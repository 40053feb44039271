/*
 * Keeps a separate back stack of saved fragments for each section (home, sport, live, casino, live
 * casino) and shows them through two container views that swap roles. The view held in `first`
 * shows the current fragment, and a new or restored fragment goes into `second`. The pair is then
 * slid sideways and swapViews exchanges the two references. Leaving a screen pushes an entry for
 * the fragment in `first` onto the current section's stack, and back() or show() pops entries to
 * rebuild fragments. init must run before any other call, since every path reads the views and the
 * fragment manager.
 */
package com.ralnorel.bet;

import android.animation.Animator;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ralnorel.bet.tasks.PausableProducer;

import java.util.HashMap;
import java.util.Stack;

public class LeftStackManager {

    private final String LOG_TAG = LeftStackManager.class.getSimpleName();

    /**
     * Section ids, used as keys of `stacks` and as values of `current`; HOME is the section back()
     * falls back to and the one clearAllStacks keeps.
     */
    final static int HOME = 0;
    final static int SPORT = 1;
    final static int LIVE = 2;
    final static int CASINO = 3;
    final static int CASINO_LIVE = 4;
    /**
     * Section whose stack receives pushes and pops; init sets it to HOME.
     */
    int current;

    View first;
    View second;
    FragmentManager manager;
    Main main;

    public LeftStackManager(AnimationUtils animationUtils) {
        this.animationUtils = animationUtils;
    }

    /**
     * Counts calls to add and addAndClear; only the very first one hides the `first` container.
     */
    int adds;
    AnimationUtils animationUtils;

    /**
     * Empties the saved history of every section except HOME, so only the home history can still
     * be returned to.
     */
    void clearAllStacks() {
        for (Integer id : stacks.keySet()) {
            if (id == LeftStackManager.HOME) continue;
            stacks.get(id).clear();
        }
    }

    public void init(View first, View second, FragmentManager manager, Main main) {
        this.current = HOME;
        this.first = first;
        this.second = second;
        this.manager = manager;
        this.main = main;
    }

    /**
     * Counts saved entries of the current section only; the fragment on screen is not in the
     * stack, so 0 means back() leaves the section.
     */
    public int size() {
        return getStack(current).size();
    }

    /**
     * The on-screen fragment is saved to the old section's stack, and the new section's top entry,
     * if any, is rebuilt into `second`. removeOldFragment is called before swapViews so that it
     * captures the id of the container being left.
     */
    public void show(int index) {
        if (index == current)
            return;
        pushCurrent();
        current = index;
        popCurrent();
        animationUtils.moveLeft(first, second, removeOldFragment());
        swapViews();
        updateListener();
    }

    /**
     * True in every section except HOME, whatever the stack size.
     */
    public boolean canBack() {
        if (current == HOME)
            return false;
        return true;
    }

    /**
     * Remembers the id of the container now in `first`. When the slide ends, it queues a task on
     * `tasks` that removes whatever fragment that container holds by then, with no transition
     * animation. With no `first` view, a listener from AnimationUtils' plain constructor is
     * returned instead.
     */
    private AnimationUtils.AnimatorEndListener removeOldFragment() {
        if (first != null) {
            final int id = first.getId();
            return new AnimationUtils.AnimatorEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    tasks.consume(new Runnable() {
                                      @Override
                                      public void run() {
                                          try {
                                              Fragment f = manager.findFragmentById(id);
                                              // Nothing to remove when the container is already
                                              // empty.
                                              if (f == null)
                                                  return;
                                              FragmentTransaction ft = manager.beginTransaction();
                                              ft.setCustomAnimations(0, 0);
                                              ft.remove(f);
                                              ft.commit();
                                          } catch (Exception ex) {
                                          }
                                      }
                                  }
                    );
                }
            };
        }
        return new AnimationUtils.AnimatorEndListener();
    }

    /**
     * Hides the top fragment, then pops the next entry of the current section. When that stack is
     * empty, it switches to HOME and pops HOME's top entry instead. Example: in SPORT with one
     * saved entry, that entry is rebuilt and shown; a second call finds SPORT empty and sets
     * current to HOME. At HOME only the hide call runs.
     */
    public void back() {
        Fragment f = getTop();
        if (f instanceof BaseFragment) {
            BaseFragment base = (BaseFragment) f;
            base.hide(main);
        }

        if (current != HOME) {
            if (size() == 0) {
                current = HOME;
                popCurrent();
                animationUtils.moveRight(first, second, removeOldFragment());
                swapViews();
            } else {
                popCurrent();
                animationUtils.moveRight(first, second, removeOldFragment());
                swapViews();
            }
        }
        updateListener();
    }

    /**
     * Fragment in the visible container.
     */
    Fragment getTop() {
        return manager.findFragmentById(first.getId());
    }

    /**
     * Map from section id to its saved entries, filled lazily by getStack.
     */
    final HashMap<Integer, Stack<FragmentStackEntry>> stacks = new HashMap<>();

    /**
     * Two null bundles match, and one null never does. Register screens match when their "step"
     * ints are equal, where a missing key reads as 0. Every other case goes to Utils.equalBundles.
     */
    boolean isBundleEqual(Fragment f, Bundle b1, Bundle b2) {
        if (b1 == null && b2 == null)
            return true;
        if (b1 == null && b2 != null)
            return false;
        if (b1 != null && b2 == null)
            return false;
        // registration screens count as equal when they show the same step
        if (f instanceof Register) {
            int step1 = b1.getInt("step");
            int step2 = b2.getInt("step");
            if (step1 == step2)
                return true;
        }
        return Utils.equalBundles(b1, b2);
    }

    /**
     * For the current section, `f` is compared with the live fragment in `first`; for any other
     * section, with its top saved entry. Both compare class name first, then arguments.
     */
    boolean isSameOnTop(int index, Fragment f) {
        if (current == index) {
            Fragment topFragment = manager.findFragmentById(first.getId());
            if (topFragment == null)
                return false;
            boolean sameClass = topFragment.getClass().getName().equals(f.getClass().getName());
            if (sameClass) {
                Bundle bundleTop = topFragment.getArguments();
                Bundle bundleNew = f.getArguments();
                if (isBundleEqual(f, bundleTop, bundleNew))
                    return true;
            }
        } else {
            Stack<FragmentStackEntry> stack = getStack(index);
            if (stack.size() != 0) {
                FragmentStackEntry top = stack.peek();
                boolean sameClass = top.fname.equals(f.getClass().getName());
                if (sameClass) {
                    Bundle bundleTop = top.arguments;
                    Bundle bundleNew = f.getArguments();
                    if (isBundleEqual(f, bundleTop, bundleNew))
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Starts a fresh history by clearing every non-HOME stack and putting `fragment` into `second`
     * as the new section's screen. The slide gets no end listener, so the old container's fragment
     * is not removed afterwards.
     */
    public void addAndClear(int index, Fragment fragment, String tag) {
        clearAllStacks();
        try {
            // Saves one home entry so back() from the new section has a home screen to rebuild.
            if (current == HOME && size() == 0) {
                pushCurrent();
            }
            FragmentTransaction ft = manager.beginTransaction();
            ft.setCustomAnimations(0, 0);
            ft.replace(second.getId(), fragment, tag);
            ft.commit();
            current = index;
            if (fragment instanceof BaseFragment) {
                BaseFragment f = (BaseFragment) fragment;
                f.show(main);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        animationUtils.moveLeft(first, second);
        if (adds == 0)
            first.setVisibility(View.GONE);
        adds++;
        swapViews();
        updateListener();
    }

    /**
     * If the same class with matching arguments already tops the target section, this only
     * switches to it through show, so no duplicate entry is stacked.
     */
    public void add(int index, Fragment fragment, String tag) {
        if (isSameOnTop(index, fragment)) {
            show(index);
            return;
        }
        // An empty visible container has nothing to save, so no blank entry is pushed.
        boolean isTopEmpty = (manager.findFragmentById(first.getId()) == null);
        if (!isTopEmpty)
            pushCurrent();
        FragmentTransaction ft = manager.beginTransaction();
        ft.setCustomAnimations(0, 0);
        ft.replace(second.getId(), fragment, tag);
        ft.commit();
        current = index;
        if (fragment instanceof BaseFragment) {
            BaseFragment f = (BaseFragment) fragment;
            f.show(main);
        }
        animationUtils.moveLeft(first, second, removeOldFragment());
        // On the first add only, the visible container is hidden.
        if (adds == 0)
            first.setVisibility(View.GONE);
        adds++;
        swapViews();
        updateListener();
    }

    /**
     * Creates an empty stack for a section on first use, so callers never get null.
     */
    Stack<FragmentStackEntry> getStack(int mode) {
        if (stacks.get(mode) == null) {
            stacks.put(mode, new Stack<FragmentStackEntry>());
        }
        return stacks.get(mode);
    }

    /**
     * Pops the current section's top entry, rebuilds it into `second` and calls show on it. On an
     * empty stack nothing happens and `second` keeps its content.
     */
    private void popCurrent() {
        Stack<FragmentStackEntry> stack = getStack(current);
        if (stack.size() > 0) {
            FragmentStackEntry top = stack.pop();
            Fragment fragmentToShow = top.recreate(main);
            FragmentTransaction ft = manager.beginTransaction();
            ft.setCustomAnimations(0, 0);
            ft.replace(second.getId(), fragmentToShow);
            ft.commit();
            if (fragmentToShow instanceof BaseFragment) {
                BaseFragment f = (BaseFragment) fragmentToShow;
                f.show(main);
            }
        }
    }

    /**
     * Drops a section's top entry without showing anything; on an empty stack it does nothing.
     */
    private void popSilent(int index) {
        Stack<FragmentStackEntry> stack = getStack(index);
        if (stack.size() > 0) {
            stack.pop();
        }
    }

    /**
     * Calls hide on the fragment in `first` and saves an entry for it to the current section's
     * stack. It must run before `current` changes, or the entry lands in the wrong section.
     */
    private void pushCurrent() {
        Fragment f = manager.findFragmentById(first.getId());
        if (f != null) {
            Stack<FragmentStackEntry> stack = getStack(current);
            if (f instanceof BaseFragment) {
                BaseFragment base = (BaseFragment) f;
                base.hide(main);
            }
            stack.push(FragmentStackEntry.newEntry(manager, f));
        }
    }

    private void updateListener() {
        switch (current) {
        }
    }

    /**
     * Callbacks for showing or hiding a back control.
     */
    interface Listener {
        void showBack();

        void hideBack();
    }

    /**
     * Queue through which the delayed fragment removals from removeOldFragment run.
     */
    public PausableProducer<Runnable> tasks = new PausableProducer<>();

    /**
     * True only for the section now shown.
     */
    boolean isVisible(int index) {
        return current == index;
    }

    /**
     * After each slide, the container that received the new fragment becomes `first`, so getTop
     * and the next push read the view on screen.
     */
    private void swapViews() {
        View first = this.first;
        this.first = second;
        this.second = first;
    }
}
