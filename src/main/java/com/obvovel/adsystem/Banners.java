/*
 * Manages banner ads for the ad system. It builds one banner service per configured provider, adds
 * their views hidden to the shared banners layout, and shows at most one at a time. Server or
 * cached settings give an ordered provider list in the "Banner" field. The highest-ranked
 * available provider is the one shown, and load and failure events can switch the display to a
 * better or working provider. While banners are shown and the app is started, a timer asks every
 * ranked provider for new content every 30 seconds. View changes are posted to the layout's
 * thread, and provider events reach the host listener through AdSystem.AddCallback.
 */
package com.obvovel.adsystem;

import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.obvovel.adsystem.modulesservices.IBannersService;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class Banners  extends  Module
{
    public interface IBanners
    {
        void OnBannersOpen( final Parameters.EProviders _provider);
        void OnBannersClose( final Parameters.EProviders _provider);
        void OnBannersLoaded(final Parameters.EProviders _provider);
        void OnBannersLoadFailed(final Parameters.EProviders _provider);
    }

    /**
     * Stops the refresh timer while the app is stopped and restarts it on start if banners are
     * still wanted.
     */
    private final AdSystem.IAdSystemNotification adsystemService = new AdSystem.IAdSystemNotification(){

        @Override
        public void OnStart(){
            appActive = true;
            StartSchedule();
        }

        @Override
        public void OnStop(){
            appActive = false;

            if(timer != null)
            {
                timer.cancel();
            }
            timer = null;
        }

    };

    private final IBanners bannersService = new IBanners(){

        @Override
        public void OnBannersLoaded(final Parameters.EProviders _provider){
            if( Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
                Log.d("AdSystem: Banners", "OnBannersLoaded("+_provider+")");

            // The walk stops at the banner now shown, so a swap happens only when the loaded
            // provider ranks above it. Example: with ranks A,B,C and B shown, a load from C
            // changes nothing, while a load from A hides B and shows A. When nothing is shown, any
            // ranked provider that loads starts the display.
            for( IBannersService provider: priorities) {
                if (provider == currentProvider)
                    break;
                Provider pv = (Provider)provider;
                if( pv.GetId() == _provider.asInt()) {
                    HideBanner();
                    ShowBanner();
                    break;
                }
            }

            GetAdSystem().AddCallback(new Runnable() {
                @Override
                public void run() {
                    if(listener != null)
                        listener.OnBannersLoaded(_provider);
                }
            });

        }

        @Override
        public void OnBannersLoadFailed(final Parameters.EProviders _provider){
            if( Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
                Log.d("AdSystem: Banners", "OnBannersLoadFailed("+_provider+")");

            // Only a failure of the provider now shown moves the display to the next available
            // provider; a failure elsewhere is just reported.
            if( currentProvider != null) {
                Provider pv = (Provider) currentProvider;
                if (pv.GetId() == _provider.asInt()) {
                    HideBanner();
                    ShowBanner();
                }
            }

            GetAdSystem().AddCallback(new Runnable() {
                @Override
                public void run() {
                    if(listener != null)
                        listener.OnBannersLoadFailed(_provider);
                }
            });

        }

        @Override
        public void OnBannersOpen(final Parameters.EProviders _provider){
            if( Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
                    Log.d("AdSystem: Banners", "OnBannersOpen("+_provider+")");

            GetAdSystem().AddCallback(new Runnable() {
                @Override
                public void run() {
                    if(listener != null)
                        listener.OnBannersOpen(_provider);
                }
            });

        }
        @Override
        public void OnBannersClose(final Parameters.EProviders _provider){
            if( Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
                    Log.d("AdSystem: Banners", "OnBannersClose("+_provider+")");

            GetAdSystem().AddCallback(new Runnable() {
                @Override
                public void run() {
                    if(listener != null)
                        listener.OnBannersClose(_provider);
                }
            });
        }
    };

    /**
     * True between Show and Hide; ShowBanner and StartSchedule do nothing while it is false.
     */
    private boolean show = false;
    private boolean appActive = true;
    /**
     * Non-null only while the refresh schedule runs; StartSchedule uses this to avoid a second
     * timer.
     */
    private Timer timer = null;
    private IBannersService currentProvider = null;
    /**
     * Ranked subset of banners, rebuilt by Refresh; it starts empty, so nothing can show before
     * the first settings arrive.
     */
    private List<IBannersService> priorities = new LinkedList<IBannersService>();
    /**
     * All banner services built at construction, ranked or not.
     */
    private IBannersService[] banners = new IBannersService[0];


    public Banners( @NonNull final Communicator comm, final IBanners _listener, Map<Integer, Object> providersSettings)
    {
        super(comm, "Banners");
        listener = _listener;

        GetAdSystem().AddListener(adsystemService);
        final LinearLayout bannersLayout = GetAdSystem().GetBannersLayout();

        // Providers are built only if the layout was set on AdSystem before this module was made;
        // otherwise banners stays empty.
        if (bannersLayout != null)
        {
            List<IBannersService> providerList = Provider.BuildAll(Parameters.EModule.BANNERS, providersSettings, IBannersService.class);

            banners = providerList.toArray(new IBannersService[providerList.size()]);
            for (final IBannersService banner : banners )
            {
                banner.BannersAddListener(bannersService);
                // The view is added hidden on the layout's thread and becomes visible only when
                // ShowBanner picks it.
                bannersLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        bannersLayout.addView(banner.BannersGetView());
                        banner.BannersGetView().setVisibility(View.GONE);
                    }
                });

            }
        }

        PostInit();
    }

    final IBanners listener;

    @Override
    public void Release()
    {
        GetAdSystem().RemoveListener(adsystemService);

        for (IBannersService banner : banners)
        {
            banner.BannersRemoveListener(bannersService);
        }

        if( timer != null )
            timer.cancel();
        timer = null;

        currentProvider = null;
        banners = new IBannersService[0];
        priorities = new LinkedList<IBannersService>();
        super.Release();
    }

    public void Show()
    {
        final LinearLayout bannersLayout = GetAdSystem().GetBannersLayout();

        if (bannersLayout == null)
            return;

        // Repeated Show calls while already shown do nothing, so no second timer or show pass
        // starts.
        if( show == false )
        {
            show = true;
            StartSchedule();

            bannersLayout.post(new Runnable(){
                @Override
                public void run() {
                    bannersLayout.setVisibility(View.VISIBLE);
                    bannersLayout.bringToFront();
                }
            });
            ShowBanner();
        }

    }

    public void Hide()
    {
        final LinearLayout bannersLayout = GetAdSystem().GetBannersLayout();
        // The flag is cleared before the timer is stopped and before the layout check, so the
        // refresh stops even when no layout exists.
        show = false;

        if( timer != null )
            timer.cancel();
        timer = null;

        if (bannersLayout == null)
            return;

        bannersLayout.post(new Runnable(){
            @Override
            public void run() {
                bannersLayout.setVisibility(View.GONE);
            }
        });
        HideBanner();


    }

    public boolean AllowedToShow(){
        return show;
    }

    // Internal methods

    private void ShowBanner()
    {
        if( !AllowedToShow() )
            return;

        final LinearLayout bannersLayout = GetAdSystem().GetBannersLayout();
        if (bannersLayout == null)
            return;

        for (final IBannersService banner: priorities)
        {
            // The first available entry in rank order wins and becomes currentProvider; if none is
            // available, currentProvider is left unchanged.
            if ((banner != null) && (banner.BannersAvailable()) )
            {
                currentProvider = banner;
                banner.BannersShow();

                bannersLayout.post(new Runnable(){
                    @Override
                    public void run() {
                        final View view = banner.BannersGetView();
                        view.setVisibility(View.VISIBLE);
                        view.setBackgroundColor(Color.TRANSPARENT);
                        view.bringToFront();
                        view.refreshDrawableState();
                    }
                });


                return;
            }
        }
    }
    private void HideBanner()
    {
        final LinearLayout bannersLayout = GetAdSystem().GetBannersLayout();
        // The provider is copied to a local first, so the posted runnable hides that exact view
        // even if currentProvider changes before it runs.
        final IBannersService banner = currentProvider;
        if( banner == null || bannersLayout == null )
            return;

        currentProvider = null;
        banner.BannersHide();
        bannersLayout.post(new Runnable(){
            @Override
            public void run() {
                banner.BannersGetView().setVisibility(View.GONE);
            }
        });
    }

    private void StartSchedule()
    {
        if(show == false ||
            appActive == false ||
            timer != null) {
            return;
        }

        timer = new Timer();
        // The first refresh runs at once, then every 30 seconds, on the Timer's own background
        // thread rather than the UI thread.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                for (IBannersService provider: priorities) {
                    if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
                        Log.d("AdSystem: Banners", "Requesting " + ((Provider) provider).GetName() + " for content.");
                    provider.BannersRefresh();
                }
            }

        }, 0, 30000); // A delay of 0ms and an interval of 30 000ms (30 seconds).
    }

    @Override
    protected void Refresh( int _providerType, JSONObject response)
    {
        // A missing key gives an empty string, so the ranked list becomes empty and the banner now
        // shown is hidden.
        String bannerList = response.optString("Banner");

        List<IBannersService> newPriorities = new LinkedList<IBannersService>();
        if( !bannerList.isEmpty())
        {
            // Example: "A,X,B" with X unknown gives ranks A,B. X is logged and skipped, and a
            // provider named twice appears twice.
            for(String candidate:bannerList.split(",") )
            {
                IBannersService bestCandidate = null;
                //Try and match this setting
                for( IBannersService provider: banners)
                {
                    // Each candidate goes to the first built provider that responds to that name.
                    if( ((Provider)provider).RespondsTo(candidate))
                    {
                        bestCandidate = provider;
                        break;
                    }
                }

                if( bestCandidate != null)
                {
                    newPriorities.add(bestCandidate);
                    continue;
                }
                else
                {
                    if(Communicator().LogLevelEnabled( Parameters.ELogLevels.ALL))
                        Log.e("AdSystem: Banners", "System received request for banner from unknown provider: " + candidate);
                }
            }
        }

        priorities = newPriorities;

        // A banner that stays in the list keeps showing even if it dropped in rank. Only when it
        // was removed, or nothing was shown, does the display restart from the new top available
        // provider.
        if(!priorities.contains(currentProvider))
        {
            HideBanner();
            ShowBanner();
        }
    }

    @Override
    protected void RefreshFromCache(JSONObject json, long version, long timestamp)
    {
        // Cached settings go through the same path as a live response; the version and timestamp
        // are not used here.
        Refresh(0, json);
    }

    @Override
    protected JSONObject BuildRefreshQuery(int _providerType, JSONObject _customQuery, boolean _refreshingCurrent)
    {
        // Banner-specific parameters are added to the caller's query object only when the current
        // settings are being refreshed; the same object is returned.
        if( _refreshingCurrent == true) {
            Utils.JSONExtendParams(_customQuery, banners);
        }
        return _customQuery;
    }

}
