/*
 * Serializes Android runtime permission prompts so that only one request is in progress at a time.
 * getPermissionRequest lazily builds a single PermissionRequestMarshmallow, which registers itself
 * as handler of a headless PermissionRequestFragment added to the AdSystem activity. An incoming
 * request becomes current when none is, and may first pass through the Privacy module's rationale
 * dialog before it is checked or handed to the fragment; later requests wait in a FIFO queue. The
 * fragment's result reaches OnResult, which runs the matching callback and calls Next to start the
 * following queued request.
 */
package com.obvovel.adsystem;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Pair;

import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Queue;

import org.junit.Assert;

public abstract class PermissionRequest
{
    /**
     * Lets the app show its own explanation before the system prompt; it must run exactly one of
     * onAccept or onReject, otherwise the current request never finishes and the queue stalls.
     */
    public interface DialogListener
    {
        public void OnRequestPermissionDialog(String permission, Runnable onAccept, Runnable onReject);
    }

    /**
     * The first call constructs the instance, which needs AdSystem.GetInstance() and its activity
     * to exist already; later calls return the same object.
     */
    public static PermissionRequest getPermissionRequest()
    {
        if(reqInstance == null)
        {
            reqInstance = new PermissionRequestMarshmallow();
        }
        return reqInstance;
    }

    public abstract void RequestPermission(String permission, Runnable onGranted, Runnable onRejected);

    static private PermissionRequest reqInstance = null;

    /**
     * Grants unconditionally by running onGranted at once, with no prompt and no queueing.
     */
    private static class PermissionRequestBase extends PermissionRequest
    {
        public void RequestPermission(String permission, Runnable onGranted, Runnable onRejected)
        {
            if(onGranted != null)
                onGranted.run();
        }
    }

    private static class PermissionRequestMarshmallow extends PermissionRequest
    {
        /**
         * Registers as handler before adding the fragment, so the fragment's onResume and result
         * callbacks can reach this instance from the first time they run.
         */
        PermissionRequestMarshmallow()
        {
            Assert.assertNotNull(AdSystem.GetInstance());

            PermissionRequestFragment.setHandler(this);

            PermissionRequestFragment.createFragment(AdSystem.GetInstance().GetActivity());
        }

        /**
         * Each request is stored as a pair of the permission and a pair of (onGranted,
         * onRejected), and either callback may be null.
         */
        public void RequestPermission(final String permission, Runnable onGranted, final Runnable onRejected)
        {
            final AdSystem adSystem = AdSystem.GetInstance();
            Assert.assertNotNull(adSystem);

            Privacy privacyModule = AdSystem.GetInstance().GetPrivacy();
            Assert.assertNotNull(privacyModule);

            Pair<String, Pair<Runnable, Runnable>> perm = Pair.create(permission, Pair.create(onGranted, onRejected));

            // With nothing current, this request starts at once; otherwise it is queued and
            // started later by Next, so callbacks run strictly in arrival order.
            if (current == null)
            {
                current = perm;
                final Runnable request = new Runnable()
                {
                    public void run()
                    {
                        dialogVisible = false;
                        RequestSystemPermission(permission);
                    }
                };

                // The rationale dialog is shown only when Android says an explanation is due and
                // the app has set a listener; otherwise the system check runs at once.
                if(adSystem.GetActivity().shouldShowRequestPermissionRationale(permission) && privacyModule.GetPermissionDialogListener() != null )
                {
                    dialogVisible = true;
                    privacyModule.GetPermissionDialogListener().OnRequestPermissionDialog(permission, request, new Runnable() {
                        @Override
                        public void run() {
                            dialogVisible = false;
                            if(onRejected != null)
                                onRejected.run();
                            // As in Next: rejecting from the dialog ends this request and
                            // continues with the queue.
                            Next();
                        }
                    });
                }
                else
                {
                    request.run();
                }
            }
            else
            {
                queue.offer(perm);
            }
        }

        /**
         * An already granted permission is resolved synchronously through OnResult. Otherwise the
         * prompt goes through the fragment. If that fragment is missing, not resumed or busy,
         * RequestS returns false and the request stays current, to be retried from the fragment's
         * onResume through NextPermission.
         */
        private void RequestSystemPermission(String permission)
        {
            AdSystem adSystem = AdSystem.GetInstance();
            Assert.assertNotNull(adSystem);

            if (adSystem.GetActivity().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED)
            {
                OnResult(permission, true);
            }
            else
            {
                PermissionRequestFragment.RequestS(permission);
            }
        }

        /**
         * Results for any permission other than the current one are ignored, so a late or
         * duplicate result cannot run callbacks twice or advance the queue.
         */
        public void OnResult(String permission, boolean result)
        {
            if (current != null && permission.equals(current.first))
            {
                Runnable onResult = result ? current.second.first : current.second.second;

                if (onResult != null)
                    onResult.run();

                Next();
            }
        }

        /**
         * Pulls queued requests until one actually needs user input. Suppose the queue holds A,
         * already granted, and then B, which is not: A's onGranted runs, B becomes current and is
         * prompted, and the loop stops. An empty queue leaves current null, so the next
         * RequestPermission starts immediately.
         */
        private void Next()
        {
            for(;;)
            {
                try
                {
                    current = queue.poll();
                }
                catch (NoSuchElementException e)
                {
                    current = null;
                }

                if (current == null)
                    return;

                AdSystem adSystem = AdSystem.GetInstance();
                Assert.assertNotNull(adSystem);

                Privacy privacyModule = AdSystem.GetInstance().GetPrivacy();
                Assert.assertNotNull(privacyModule);

                if (adSystem.GetActivity().checkSelfPermission(current.first) != PackageManager.PERMISSION_GRANTED)
                {
                    if (adSystem.GetActivity().shouldShowRequestPermissionRationale(current.first) && privacyModule.GetPermissionDialogListener() != null)
                    {
                        dialogVisible = true;
                        privacyModule.GetPermissionDialogListener().OnRequestPermissionDialog(
                                current.first,
                                new Runnable()
                                {
                                    public void run()
                                    {
                                        dialogVisible = false;
                                        RequestSystemPermission(current.first);
                                    }
                                },
                                new Runnable()
                                {
                                    public void run()
                                    {

                                        dialogVisible = false;
                                        if (current.second.second != null)
                                            current.second.second.run();

                                        Next();
                                    }
                                }
                        );
                    }
                    else
                    {
                        RequestSystemPermission(current.first);
                    }
                    // Leaves the prompted request as current; its result, or the dialog's reject
                    // action, resumes the queue.
                    break;
                }
                else
                {
                    // Already granted entries complete without any prompt, and the loop moves on
                    // to the next one.
                    if (current.second.first != null)
                        current.second.first.run();
                }
            }
        }

        /**
         * Returns null while the rationale dialog is up, so the fragment's onResume does not issue
         * the system prompt behind the dialog before the user answers it.
         */
        String NextPermission()
        {
            if (current!=null && !dialogVisible)
                return current.first;
            else
                return null;
        }

        /**
         * current is the request being processed; queue holds the ones waiting behind it.
         * dialogVisible is true only while the rationale dialog awaits an answer.
         */
        private Queue<Pair<String, Pair<Runnable, Runnable>>> queue = new LinkedList<>();
        private Pair<String, Pair<Runnable, Runnable>> current = null;
        private boolean dialogVisible = false;
    }

    /**
     * UI-less fragment that issues requestPermissions and receives the results, since that
     * callback is delivered to a fragment or activity.
     */
    public static class PermissionRequestFragment extends Fragment
    {
        /**
         * The fragment that is attached, or null before the first attach and after detach.
         * RequestS goes through this field.
         */
        static PermissionRequestFragment fragment = null;
        static private PermissionRequestMarshmallow handler = null;
        /**
         * Tags this fragment's requests so that results for other request codes are ignored.
         */
        private static int REQUEST_CODE = 15867;
        /**
         * The permission this fragment has asked the system about and is waiting on; null means it
         * is free to issue a new request.
         */
        private String permission = null;

        /**
         * commit() is asynchronous, so the static fragment stays null until onAttach runs;
         * requests made before then wait for onResume.
         */
        public static void createFragment(Activity activity)
        {
            PermissionRequestFragment fragment = new PermissionRequestFragment();

            FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();

            transaction.add(fragment, "AdSystemPermissionRequestFragment");
            transaction.commit();
        }

        public static void setHandler(PermissionRequestMarshmallow newHandler)
        {
            handler = newHandler;
        }

        /**
         * Keeps one fragment at a time: when a new instance attaches, for example after
         * createFragment is called again, the previous one is removed.
         */
        public void onAttach(Context context)
        {
            super.onAttach(context);

            if (fragment != this)
            {
                if (fragment != null)
                {
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.remove(fragment);
                    transaction.commit();
                }
                fragment = this;
            }
        }

        /**
         * Picks up a request that became current while this fragment could not issue it, for
         * example before it was attached or while it was paused.
         */
        public void onResume()
        {
            super.onResume();

            if(handler != null && permission == null)
            {
                String nextPermission = handler.NextPermission();
                if(nextPermission != null)
                    Request(nextPermission);
            }
        }

        public void onActivityCreated(Bundle savedInstanceState)
        {
            super.onActivityCreated(savedInstanceState);

            // Retaining the instance keeps the pending permission field across activity
            // recreation, so the result that follows still matches it.
            setRetainInstance(true);
        }

        public void onDetach()
        {
            super.onDetach();

            if (fragment == this)
                fragment = null;
        }

        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);

            if(handler == null)
                return;

            if (requestCode != REQUEST_CODE)
                return;

            if (permission == null)
                return;

            // Android delivers empty arrays when the permission interaction is cancelled, and that
            // case is reported as a denial.
            if (permissions.length == 0)
            {
                // The pending field is cleared before calling the handler, because OnResult can
                // start the next queued request at once, and Request refuses while a permission is
                // still pending.
                String p = permission;
                permission = null;
                handler.OnResult(p, false);
                return;
            }

            if (permissions[0].equals(permission))
            {
                String p = permission;
                permission = null;

                handler.OnResult(p, grantResults[0] == PackageManager.PERMISSION_GRANTED);
            }
        }

        /**
         * Returns false when no fragment is attached or it cannot issue the request now.
         */
        public static boolean RequestS(String permission)
        {
            return fragment != null && fragment.Request(permission);
        }

        /**
         * Only a resumed fragment that is not already waiting on a result asks the system, one
         * permission per call.
         */
        public boolean Request(String permission)
        {
            if (!isResumed())
                return false;

            if (this.permission != null)
                return false;

            this.permission = permission;
            requestPermissions(new String[]{permission}, REQUEST_CODE);
            return true;
        }
    }
}
