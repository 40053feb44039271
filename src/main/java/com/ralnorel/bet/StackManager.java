/*
 * Keeps a separate back stack of saved fragment entries for each numbered section and shows one
 * section at a time by alternating between two container views. Each transition places the
 * incoming fragment into the spare view (`second`) through a FragmentManager replace, animates the
 * two views, and then swaps the references so `first` is the visible one. The outgoing fragment is
 * removed later, once the animation ends, through the `tasks` queue. `current`, `currentId`,
 * `lastId` and `last` are shared by all the transition methods, which update them in a fixed
 * order. init() has to run before add, show or back, since they use the views, the manager and the
 * Main it sets.
 */
package com.ralnorel.bet;

import android.animation.Animator;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ralnorel.bet.tasks.PausableProducer;

import java.util.HashMap;
import java.util.Stack;

public class StackManager {
    public final static String STACK_TAG = "STACK_TAG";
    private final String LOG_TAG = StackManager.class.getSimpleName();
    /**
     * Fragment removals queued from animation-end callbacks go through this producer's consume
     * method instead of being committed inside the callback.
     */
    public PausableProducer<Runnable> tasks = new PausableProducer<>();
    /**
     * Saved entries per section id; the entry on top is what popCurrent recreates on return to
     * that section. The visible fragment is not in its own stack, so an empty stack means nothing
     * lies behind it.
     */
    final HashMap<Integer, Stack<FragmentStackEntry>> stacks = new HashMap<>();
    AnimationUtils animationUtils;

    boolean mobile = false;
    int currentShowType = SHOW_DEFAULT;

    /**
     * Section ids used as keys into `stacks`; SUPPORT1 to SUPPORT4 form the range 1..4 that add()
     * refuses to re-open and that phones treat as top level for the back button.
     */
    static final int HOME = 0;
    static final int SUPPORT1 = 1;
    static final int SUPPORT2 = 2;
    static final int SUPPORT3 = 3;
    static final int SUPPORT4 = 4;

    static final int SPORT = 6;
    static final int REGISTER = 7;
    static final int ACCOUNT = 8;
    static final int CASINO = 9;
    static final int BETSLIP = 10;
    static final int LIVE_GAMES = 11;
    static final int ACCOUNT_LOGIN = 12;
    static final int LIVE = 13;
    static final int DEPOSIT = 14;
    static final int CASINO_LIVE = 15;
    static final int PROMOTIONS = 16;
    static final int SIMPLE_WEB = 17;

    private void updateListener() {
        // On tablets any section other than HOME shows back; on phones only ids above SUPPORT4 do,
        // so SPORT (6) shows it while SUPPORT2 (2) hides it.
        boolean canBack = current != HOME;
        if (!Constants.TABLET) {
            canBack = current > SUPPORT4;
        }

        if (canBack) {
            listener.showBack();
        } else
            listener.hideBack();
    }

    /**
     * Container view id holding the visible fragment; getTop, isSameVisible and pushCurrent all
     * look the fragment up by it.
     */
    int currentId;

    /**
     * Checks which container pair the given view holds and returns the plain or card container id
     * without changing visibility; mobile layouts always use the plain container, others use it
     * only for a non-default show type.
     */
    int getFragmentIdCard(View view, int currentTabId, Fragment fragment) {
        if (mobile) {
            if (view.findViewById(R.id.first) != null)
                return R.id.firstFragment;
            return R.id.secondFragment;
        }
        if (getShowType(fragment.getArguments()) != SHOW_DEFAULT) {
            if (view.findViewById(R.id.firstFragment) != null)
                return R.id.firstFragment;
            return R.id.secondFragment;
        }
        if (view.findViewById(R.id.firstFragmentInCard) != null)
            return R.id.firstFragmentInCard;
        return R.id.secondFragmentInCard;
    }
    Main main;

    /**
     * Chooses and reveals the target container for the fragment's show type, then on non-mobile
     * layouts sets equal margins on all four sides: the card_side_margin dimension, or 0 for
     * SHOW_FULL_NO_PADDING.
     */
    int getFragmentIdCardAndEnable(View view, int currentTabId, Fragment fragment) {
        Bundle arguments = fragment.getArguments();
        int showType = getShowType(arguments);
        int id = getFragmentIdCardAndEnable(view, currentTabId, showType);
        if (!mobile) {
            View byId = view.findViewById(id);
            int sideMargin = (int) main.getResources().getDimension(R.dimen.card_side_margin);

            if (showType == SHOW_FULL_NO_PADDING)
                sideMargin = 0;

            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) byId.getLayoutParams();
            layoutParams.setMargins(sideMargin, sideMargin, sideMargin, sideMargin);
        }
        return id;
    }

    static final int SHOW_DEFAULT = 0;
    static final int SHOW_FULL = 1;
    static final int SHOW_FULL_NO_PADDING = 2;

    /**
     * The view passed in holds one pair of containers, either firstFragment/firstFragmentInCard or
     * secondFragment/secondFragmentInCard, and the presence check decides which pair. On
     * non-mobile layouts the chosen container is made visible and its partner in the pair is
     * hidden, so only one of plain and card shows.
     */
    int getFragmentIdCardAndEnable(View view, int currentTabId, int showType) {
        if (mobile) {
            if (view.findViewById(R.id.firstFragment) != null) {
                view.findViewById(R.id.firstFragment).setVisibility(View.VISIBLE);
                return R.id.firstFragment;
            } else {
                view.findViewById(R.id.secondFragment).setVisibility(View.VISIBLE);
                return R.id.secondFragment;
            }
        } else {
            if (showType != SHOW_DEFAULT) {
                if (view.findViewById(R.id.firstFragment) != null) {
                    view.findViewById(R.id.firstFragment).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.firstFragmentInCard).setVisibility(View.GONE);
                    return R.id.firstFragment;
                } else {
                    view.findViewById(R.id.secondFragment).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.secondFragmentInCard).setVisibility(View.GONE);
                    return R.id.secondFragment;
                }
            } else {
                if (view.findViewById(R.id.firstFragmentInCard) != null) {
                    view.findViewById(R.id.firstFragment).setVisibility(View.GONE);
                    view.findViewById(R.id.firstFragmentInCard).setVisibility(View.VISIBLE);
                    return R.id.firstFragmentInCard;
                } else {
                    view.findViewById(R.id.secondFragment).setVisibility(View.GONE);
                    view.findViewById(R.id.secondFragmentInCard).setVisibility(View.VISIBLE);
                    return R.id.secondFragmentInCard;
                }
            }
        }
    }

    FragmentManager manager;
    Listener listener;
    /**
     * The two alternating hosts; after each transition swapViews makes `first` the shown one and
     * `second` the free one that the next fragment goes into.
     */
    View first, second;
    int current;
    /**
     * Section to return to after BETSLIP or ACCOUNT_LOGIN, set in setCurrent and read by showLast
     * and back.
     */
    int last;
    /**
     * Count of placements made by add and addAndClear; while it is 0 nothing is on screen yet, so
     * the first placement skips the slide animation or hides `first`.
     */
    int adds;

    public StackManager(AnimationUtils animationUtils) {
        this.animationUtils = animationUtils;
        new Runnable() {
            @Override
            public void run() {

            }
        };
    }

    boolean isLastHome() {
        return last == 0;
    }

    /**
     * Example: if `last` is ACCOUNT but the API now reports logged out, HOME is shown instead, and
     * the same happens for ACCOUNT_LOGIN after logging in. Either way `last` is reset to HOME, so
     * a recorded section is returned to only once.
     */
    void showLast() {
        boolean isLoggedIn = main.getApi().isLoggedIn();

        if ((last == ACCOUNT && !isLoggedIn) || (last == ACCOUNT_LOGIN && isLoggedIn))
            show(StackManager.HOME);
        else
            show(last);
        last = StackManager.HOME;
    }

    private static final String ShowType = "ShowType";

    public void addShowType(Bundle args, int showType) {
        args.putInt(ShowType, showType);
    }

    /**
     * A null bundle, or one without the key, yields SHOW_DEFAULT.
     */
    public int getShowType(Bundle args) {
        if (args == null)
            return SHOW_DEFAULT;
        return args.getInt(ShowType, SHOW_DEFAULT);
    }

    /**
     * Resets both `current` and `last` to HOME; the stacks themselves are not cleared here.
     */
    public void init(View first, View second,
                     FragmentManager manager, Main main, Listener listener) {
        current = HOME;
        last = HOME;
        this.first = first;
        this.second = second;
        this.manager = manager;
        this.main = main;
        this.listener = listener;
    }

    void setMobile(boolean mobile) {
        this.mobile = mobile;
    }

    /**
     * Counts only the saved entries behind the visible fragment in the current section, so 0 means
     * back has nothing to pop in this section.
     */
    public int size() {
        return getStack(current).size();
    }

    public void show(int stack) {
        show(stack, true);
    }

    /**
     * Switches sections. With `push`, the visible fragment is first saved on the old section's
     * stack; then the target's top entry is recreated into the spare view and slides in. Calling
     * it with the current section does nothing, and if the target stack is empty popCurrent places
     * nothing.
     */
    public void show(int stack, boolean push) {
        if (stack == current)
            return;

        if (push)
            pushCurrent();
        setCurrent(stack);
        popCurrent();

        // removeOldFragment reads `lastId` here, after popCurrent has set it and before swapViews,
        // so it captures the container that was showing.
        animationUtils.moveLeft(first, second, removeOldFragment());

        swapViews();
        updateListener();
    }

    /**
     * `last` is recorded only on entry to ACCOUNT_LOGIN from any section but ACCOUNT, or on entry
     * to BETSLIP. Example: SPORT to BETSLIP sets last = SPORT, while ACCOUNT to ACCOUNT_LOGIN
     * keeps the earlier value.
     */
    void setCurrent(int stack) {
        if (current != stack) {
            if (stack == ACCOUNT_LOGIN && current != ACCOUNT)
                last = current;

            if (stack == BETSLIP)
                last = current;

            current = stack;
        }
    }

    /**
     * Unlike updateListener, this ignores the phone rule, so SUPPORT sections report true.
     */
    public boolean canBack() {
        return current != HOME;
    }

    /**
     * Hides the visible fragment first. With saved entries in this section it pops the previous
     * one and slides right. With none, phones return to a recorded `last` section; otherwise
     * HOME's top entry is restored, and if HOME is empty too the listener is asked to build the
     * home screen. On HOME nothing moves and only the back button state is refreshed.
     */
    public void back() {
        if (current != HOME) {
            Fragment top = getTop();
            if (top instanceof BaseFragment) {
                ((BaseFragment) top).hide(main);
            }

            if (size() == 0) {
                if (!Constants.TABLET && last != HOME) {
                    showLast();
                } else if (getStack(HOME).size() > 0) {
                    // This goes through setCurrent but not pushCurrent, so the fragment being left
                    // is not kept in its section's stack.
                    setCurrent(HOME);
                    popCurrent();
                    animationUtils.moveRight(first, second, removeOldFragment());
                    swapViews();
                }
                else
                    listener.createHomeScreen();

            } else {
                popCurrent();
                animationUtils.moveRight(first, second, removeOldFragment());
                swapViews();
            }
        }
        updateListener();
    }

    /**
     * Two nulls count as equal and exactly one null as different. For Register, matching "step"
     * ints are enough even if other extras differ; in every other case Utils.equalBundles decides.
     */
    boolean isBundleEqual(Fragment f, Bundle old, Bundle newBundle) {
        if (old == null && newBundle == null)
            return true;

        if (old == null && newBundle != null)
            return false;

        if (old != null && newBundle == null)
            return false;

        if (f instanceof Register) {
            if (old.getInt("step") == newBundle.getInt("step"))
                return true;
        }

        return Utils.equalBundles(old, newBundle);
    }

    Fragment getTop() {
        return manager.findFragmentById(currentId);
    }

    /**
     * True only when the target section is already showing and its visible fragment has the same
     * class name and equal arguments under isBundleEqual.
     */
    boolean isSameVisible(int targetStack, Fragment f) {
        if (current == targetStack) {
            Fragment top = manager.findFragmentById(currentId);
            if (top != null) {
                String tag = f.getClass().getName();

                if (top.getClass().getName().equals(tag)) {
                    return isBundleEqual(f, top.getArguments(), f.getArguments());
                }
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * For a hidden section, compares against the saved top entry's class name and arguments rather
     * than a live fragment; an empty stack gives false.
     */
    boolean isSameOnTop(int targetStack, Fragment f) {
        if (current == targetStack) {
            return isSameVisible(targetStack, f);
        } else {
            Stack<FragmentStackEntry> stack = getStack(targetStack);
            if (stack.size() != 0) {
                FragmentStackEntry top = stack.peek();

                String tag = f.getClass().getName();
                if (top.fname.equals(tag)) {
                    if (isBundleEqual(f, top.arguments, f.getArguments())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


    boolean isVisible(int stack) {
        return current == stack;
    }

    void clearStack( int stack) {
        Stack<FragmentStackEntry> fragments = getStack(stack);
        fragments.clear();
    }

    public int getCurrent() {
        return current;
    }

    /**
     * HOME's stack is kept, so the home screen can still be returned to.
     */
    void clearAllStacks() {
        for (Integer id : stacks.keySet()) {
            if (id != HOME)
                stacks.get(id).clear();
        }
    }

    /**
     * Skips the whole replacement when the same fragment with equal arguments is already showing
     * in that section.
     */
    public void addAndClearIfNotCurrent(int stack, Fragment f, String tag) {
        if (isSameVisible(stack, f))
            return;

        addAndClear(stack, f, tag);
    }

    /**
     * backward = true slides right as if going back, and push = false means the visible fragment
     * is not saved.
     */
    public void addAndClearAsBack(int stack, Fragment f, String tag) {
        addAndClear(stack, f, tag, true, false);
    }

    public void addAndClear(int stack, Fragment f, String tag) {
        addAndClear(stack, f, tag, false, true);
    }

    /**
     * Starts a section afresh with `f`. Tablets clear every non-HOME stack and save the current
     * fragment only when leaving an empty HOME. Phones clear just the target stack (never HOME)
     * and save the visible fragment when `push` is set and the section changes. The fragment then
     * goes into the spare view and slides in right or left according to `backward`.
     */
    public void addAndClear(int stack, Fragment f, String tag, boolean backward, boolean push) {
        Fragment top = getTop();
        if (top instanceof BaseFragment) {
            ((BaseFragment) top).hide(main);
        }

        if (Constants.TABLET) {
            clearAllStacks();
            if (current == HOME && size() == 0) {
                pushCurrent();
            }
        } else {
            if (stack != HOME)
                clearStack(stack);

            if (push && stack != current) {
                pushCurrent();
            }
        }

        // Must come before currentId is reassigned, so removeOldFragment knows which container to
        // empty after the animation.
        lastId = currentId;

        currentId = getFragmentIdCardAndEnable(second, stack, f);

        try {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.disallowAddToBackStack();
            transaction.setCustomAnimations(0, 0);
            transaction.replace(currentId, f, tag);

            // Commit failures are swallowed, so the bookkeeping below still runs even if the
            // fragment was not placed.
            transaction.commitAllowingStateLoss();
        } catch (Exception e) {

        }

        setCurrent(stack);

        if (f instanceof BaseFragment) {
            ((BaseFragment) f).show(main);
        }

        if (backward) {
            animationUtils.moveRight(first, second, removeOldFragment());
        } else {
            animationUtils.moveLeft(first, second, removeOldFragment());
        }
        // On the very first placement there is no previous screen, so the other host is hidden.
        if (adds == 0) {
            first.setVisibility(View.GONE);
        }
        adds++;
        swapViews();
        updateListener();
    }

    /**
     * Captures the container id in `lastId` and the fragment it holds at call time. When the
     * animation ends, the removal is queued through `tasks`. It removes the fragment only if that
     * container still holds the very same instance, so a container reused by a newer fragment in
     * the meantime is left alone. Failures are ignored.
     */
    private AnimationUtils.AnimatorEndListener removeOldFragment() {
            final int id = lastId;
            final Fragment old = manager.findFragmentById(id);

            return new AnimationUtils.AnimatorEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    tasks.consume(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Fragment fragment = manager.findFragmentById(id);
                                if (fragment != null && fragment == old) {
                                    FragmentTransaction tr = manager.beginTransaction();
                                    tr.setCustomAnimations(0, 0);
                                    tr.remove(fragment);
                                    tr.commitAllowingStateLoss();
                                }
                            } catch (Exception ignore) {

                            }
                        }
                    });
                }
            };
    }
    /**
     * Keeps the visible section when it is not HOME; on HOME it falls back to the given id.
     */
    int getCurrentIfNotHome(int stack) {
        if (current != HOME)
            return current;
        return stack;
    }
    int lastId;

    public boolean add(int stack, Fragment f, String tag) {
        return add(stack, f, tag, true);
    }

    /**
     * Returns false without placing anything in two cases: when asked to re-open the support
     * section already showing (ids 1 to 4), or when the same fragment with equal arguments already
     * tops the target stack, in which case that section is shown instead. Otherwise it saves the
     * visible fragment when allowed, places `f` into the spare view and returns true.
     */
    public boolean add(int stack, Fragment f, String tag, boolean push) {
        if (current == stack && stack >= 1 && stack <= 4) {
            return false;
        }

        if (isSameOnTop(stack, f)) {
            show(stack);
            return false;
        }

        // On non-mobile layouts the top saved ACCOUNT entry is dropped, so an ACCOUNT fragment
        // replaces the saved one rather than stacking on it.
        if (!mobile) {
            if (ACCOUNT == stack) {
                popSilent( stack);
            }
        }

        // With nothing in the current container there is nothing to save. The visible fragment is
        // also not saved on non-mobile layouts while ACCOUNT is current, or when `push` is false.
        boolean asStart = manager.findFragmentById(currentId) == null;

        if (!asStart && (mobile || ACCOUNT != current) && push) {
            pushCurrent();
        }

        lastId = currentId;

        currentId = getFragmentIdCardAndEnable(second, stack, f);

        try {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.disallowAddToBackStack();
            transaction.setCustomAnimations(0, 0);
            transaction.replace(currentId, f, tag);
            transaction.commitAllowingStateLoss();
        } catch (Exception e) {

        }

        setCurrent(stack);

        if (f instanceof BaseFragment) {
            ((BaseFragment) f).show(main);
        }

        // On the first placement `second` is shown directly and any leftover translation is reset,
        // with no animation and so no old fragment to remove.
        if (adds == 0) {
            first.setVisibility(View.GONE);
            second.setVisibility(View.VISIBLE);
            second.setTranslationX(0);
        } else {
            animationUtils.moveLeft(first, second, removeOldFragment());
        }
        adds++;
        swapViews();
        updateListener();
        return true;
    }

    /**
     * Creates an empty stack on first access, so callers never get null and the map gains an entry
     * for each id queried.
     */
    Stack<FragmentStackEntry> getStack(int stack) {
        if (stacks.get(stack) == null) {
            stacks.put(stack, new Stack<FragmentStackEntry>());
        }
        return stacks.get(stack);
    }

    int getStackSize(int stack) {
        return getStack(stack).size();
    }

    int getStackSize() {
        return getStack(current).size();
    }

    /**
     * Restores the section's top entry: recreates the fragment from it, places it in the spare
     * view's container and notifies it. On an empty stack nothing changes, including currentId and
     * lastId.
     */
    private void popCurrent() {
        Stack<FragmentStackEntry> stack = getStack(current);
        if (stack.size() > 0) {
            Fragment fragment;
            FragmentStackEntry entry = stack.pop();
            fragment = entry.recreate( main);

            lastId = currentId;

            currentId = getFragmentIdCardAndEnable(second, current, fragment);

            try {
                FragmentTransaction tr = manager.beginTransaction();
                tr.setCustomAnimations(0, 0);
                tr.replace(currentId, fragment);
                tr.commitAllowingStateLoss();
            } catch (Exception e) {

            }
            if (fragment instanceof BaseFragment) {
                ((BaseFragment) fragment).show(main);
            }
        }
    }

    private void popSilent(int stack) {
        Stack<FragmentStackEntry> fStack = getStack(stack);
        if (fStack.size() > 0) {
            fStack.pop();
        }
    }

    /**
     * Hides the visible fragment and saves it as an entry on the current section's stack; the
     * fragment itself stays in its container until removeOldFragment removes it. Does nothing if
     * the container is empty.
     */
    private void pushCurrent() {
        Fragment fragment = manager.findFragmentById(currentId);
        if (fragment != null) {
            Stack<FragmentStackEntry> stack = getStack(current);
            if (fragment instanceof BaseFragment) {
                ((BaseFragment) fragment).hide(main);
            }
            FragmentStackEntry entry = FragmentStackEntry.newEntry(manager, fragment);
            stack.push(entry);
        }
    }

    private void swapViews() {
        View t = first;
        first = second;
        second = t;
    }


    /**
     * Callbacks from this manager: back button visibility after each transition, and building the
     * home screen when back finds HOME empty.
     */
    interface Listener {
        void showBack();
        void hideBack();
        void createHomeScreen();
    }
}
