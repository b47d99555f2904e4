/*
 * Adapts one loaded native ad from the ad SDK to the host's AdapterNativeFeedSession contract.
 * Getters read ad fields and fall back to empty or zero values. bind() wraps the host container in
 * a touch-inspecting NativeAdContainer and registers ad, video and download-confirm listeners that
 * forward to the event sink. Download state lives in haveDownloading plus a 300 ms progress timer
 * that startDownload() creates and stopDownload() cancels. Touches on normal click views open a
 * short window in which the SDK's download start or pause is rolled back by reflection; touches on
 * creative views open a host confirm dialog whose answer waits in pendingDownloadDecision until
 * confirmDownload() or cancelDownload(). destroy() sets released, which the listeners check before
 * forwarding, and drops adData.
 */
package com.tapsdk.tapad.lib_gdtadapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.nativ.MediaView;
import com.qq.e.ads.nativ.NativeADEventListenerWithClickInfo;
import com.qq.e.ads.nativ.NativeADMediaListener;
import com.qq.e.ads.nativ.NativeUnifiedADAppMiitInfo;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.qq.e.comm.compliance.DownloadConfirmCallBack;
import com.qq.e.comm.compliance.DownloadConfirmListener;
import com.qq.e.comm.util.AdError;
import com.tapsdk.tapad.group.adapter.AdapterAdEventSink;
import com.tapsdk.tapad.group.adapter.AdapterAdMetadata;
import com.tapsdk.tapad.group.adapter.AdapterAppComplianceInfo;
import com.tapsdk.tapad.group.adapter.AdapterNativeFeedBinding;
import com.tapsdk.tapad.group.adapter.AdapterNativeFeedSession;
import com.tapsdk.tapad.group.adapter.AdapterNativeImage;
import com.tapsdk.tapad.lib_gdtadapter.utils.Utils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Touch handling and posted runnables run on the view's thread, while progress ticks run on the
 * Timer thread. Flags shared between them are atomics or volatile, and the timer fields are
 * swapped under this instance's lock in stopDownload().
 */
public final class TapGDTNativeFeedSession implements AdapterNativeFeedSession {

	private static final String DOWNLOAD_FLOW_TAG = "HostDownloadFlow";
	/**
	 * Length of the window opened by a normal click. A DOWNLOADING or PAUSED status callback that
	 * arrives inside it is rolled back instead of being reported.
	 */
	private static final long NORMAL_CLICK_DOWNLOAD_SUPPRESS_MS = 3_000L;
	/**
	 * Time allowed between an intercepted touch-down on a creative view and its touch-up for the
	 * pair to count as a download-control tap.
	 */
	private static final long PAUSED_CREATIVE_RESUME_MS = 1_200L;
	/**
	 * A deferred SDK confirm callback from a normal-click suppression is cancelled if the host has
	 * not decided within this time.
	 */
	private static final long PENDING_NORMAL_CLICK_CONFIRM_MS = 120_000L;
	/**
	 * Reflective rollback for a click that started a download from idle. Every name found as a
	 * no-arg method on the target is invoked in this order, not only the first.
	 */
	private static final String[] STOP_DOWNLOAD_METHODS = {"cancelAppDownload", "cancelDownload", "stopAppDownload", "pauseAppDownload"};
	/**
	 * Used both when a normal click interrupted a running download and when the host confirms
	 * resuming a paused one.
	 */
	private static final String[] RESUME_DOWNLOAD_METHODS = {"resumeAppDownload"};
	private static final String[] PAUSE_DOWNLOAD_METHODS = {"pauseAppDownload"};

	/**
	 * Not final because destroy() sets it to null, which is why every getter checks it first.
	 */
	private NativeUnifiedADData adData;
	/**
	 * Held weakly so the session does not keep the context alive; getMediaView() returns null once
	 * it has been collected.
	 */
	private final WeakReference<Context> context;
	private final int acceptedWidth;
	private final int acceptedHeight;
	/**
	 * Volatile for the double-checked creation in getMediaView().
	 */
	volatile MediaView mediaView;
	/**
	 * Never null: setEventSink() maps null to NONE, so listeners can call it without checks.
	 */
	private AdapterAdEventSink eventSink = AdapterAdEventSink.NONE;
	/**
	 * The one outstanding host decision. A new one replaces any older one, and
	 * confirmDownload()/cancelDownload() act on whichever is current.
	 */
	private volatile DownloadDecision pendingDownloadDecision;
	/**
	 * Set once by destroy(); callbacks check it so nothing reaches the sink after release.
	 */
	private final AtomicBoolean released = new AtomicBoolean(false);

	Timer progressTimer;
	TimerTask progressTimerTask;
	/**
	 * True from the first DOWNLOADING report until stopDownload(). compareAndSet in
	 * startDownload() uses it to keep at most one timer running.
	 */
	final AtomicBoolean haveDownloading = new AtomicBoolean(false);
	/**
	 * Uptime deadline of the normal-click window in milliseconds; setting it to 0 closes the
	 * window.
	 */
	final AtomicLong normalClickDownloadSuppressUntil = new AtomicLong(0L);
	/**
	 * Snapshot of haveDownloading taken at click time. It decides whether rollback resumes the
	 * download (it was running) or stops it (it was idle).
	 */
	final AtomicBoolean normalClickWasDownloading = new AtomicBoolean(false);
	/**
	 * Lets only the first suppressed status callback in a window run the rollback and its retries;
	 * later ones are simply swallowed.
	 */
	final AtomicBoolean normalClickSuppressHandled = new AtomicBoolean(false);
	/**
	 * Uptime deadline by which a creative touch-up must arrive after its intercepted touch-down.
	 */
	final AtomicLong pausedCreativeResumeUntil = new AtomicLong(0L);
	/**
	 * Last byte count computed by a progress tick, reused in failure and pause events.
	 */
	long curBytes = 0L;

	public TapGDTNativeFeedSession(
			NativeUnifiedADData adData,
			int acceptedWidth,
			int acceptedHeight,
			Context context) {
		this.adData = adData;
		this.acceptedWidth = acceptedWidth;
		this.acceptedHeight = acceptedHeight;
		this.context = new WeakReference<>(context);
	}

	@Override
	public void setEventSink(AdapterAdEventSink eventSink) {
		this.eventSink = eventSink == null ? AdapterAdEventSink.NONE : eventSink;
	}

	@Override
	public Map<String, Object> getMetadata() {
		if (null == adData) {
			return Collections.emptyMap();
		}
		// The SDK's extra-info map is converted into the host's metadata map.
		return AdapterAdMetadata.fromProvider(adData.getExtraInfo());
	}

	@Override
	public String getIconUrl() {
		return adData == null ? "" : adData.getIconUrl();
	}

	@Override
	public float getScore() {
		return adData == null ? 0f : adData.getAppScore();
	}

	@Override
	public List<AdapterNativeImage> getImages() {
		// A null adData raises a NullPointerException here, and the catch turns it into an empty
		// list.
		try {
			return Collections.singletonList(new AdapterNativeImage(
					adData.getImgUrl(),
					adData.getPictureWidth(),
					adData.getPictureHeight()
			));
		} catch (Exception e) {
			return Collections.emptyList();
		}
	}

	@Override
	public String getTitle() {
		return adData == null ? "" : adData.getTitle();
	}

	@Override
	public String getDescription() {
		return adData == null ? "" : adData.getDesc();
	}

	@Override
	public String getApkSize() {
		if (adData == null || adData.getAppMiitInfo() == null) {
			return "0";
		}
		// Size in bytes as decimal text, so 1048576 becomes "1048576".
		return adData.getAppMiitInfo().getPackageSizeBytes() + "";
	}

	@Override
	public long getApkSizeBytes() {
		if (adData == null || adData.getAppMiitInfo() == null) {
			return 0;
		}
		return adData.getAppMiitInfo().getPackageSizeBytes();
	}

	@Override
	public int getInteractionType() {
		// 1 marks an app-download ad and 0 any other ad.
		return (adData != null && adData.isAppAd()) ? 1 : 0;
	}

	@Override
	public int getImageMode() {
		if (adData == null) {
			return 1;
		}
		// Pattern type 2 is the one bind() treats as video, and it is reported as mode 2; every
		// other pattern becomes 1.
		return adData.getAdPatternType() == 2 ? 2 : 1;
	}

	@Override
	public AdapterAppComplianceInfo getComplianceInfo() {
		NativeUnifiedADAppMiitInfo miit = adData == null ? null : adData.getAppMiitInfo();
		if (miit == null) {
			return AdapterAppComplianceInfo.EMPTY;
		}
		// The last compliance field is always passed as an empty string.
		return new AdapterAppComplianceInfo(
				miit.getAppName(),
				miit.getVersionName(),
				miit.getAuthorName(),
				miit.getPrivacyAgreement(),
				miit.getDescriptionUrl(),
				miit.getPermissionsUrl(),
				""
		);
	}

	@Override
	public void bind(Activity activity, AdapterNativeFeedBinding binding) {
		// Local snapshot so the listeners below keep a working reference after destroy() nulls the
		// field.
		NativeUnifiedADData boundAdData = adData;
		if (boundAdData == null) {
			throw new IllegalStateException("gdt native ad is null");
		}

		final FrameLayout adContainer = binding.getContainer();
		List<View> clickViews = binding.getClickViews();
		List<View> creativeViews = binding.getCreativeViews();
		ArrayList<View> newClickViews = new ArrayList<>();
		ArrayList<View> newCreativeViews = new ArrayList<>();

		// Sees every touch before the SDK's container handles it. That lets creative taps on a
		// download in progress be turned into host dialogs instead of SDK clicks.
		NativeAdContainer nativeContainer = new NativeAdContainer(activity) {
			@Override
			public boolean dispatchTouchEvent(MotionEvent ev) {
				try {
					int action = ev.getActionMasked();
					if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
						// Raw screen coordinates are tested against on-screen bounds. Creative
						// views are checked first, so a view that is in both lists counts as
						// creative.
						boolean hitCreative = isTouchInList(ev.getRawX(), ev.getRawY(), newCreativeViews);
						boolean hitNormalClick = !hitCreative && isTouchInList(ev.getRawX(), ev.getRawY(), newClickViews);
						if (hitCreative) {
							// A creative touch closes any open normal-click window.
							normalClickDownloadSuppressUntil.set(0L);
							if (isCreativeDownloadControlStatus()) {
								if (action == MotionEvent.ACTION_DOWN) {
									// Consuming DOWN keeps the SDK from seeing this gesture and
									// opens the 1200 ms window for the matching UP.
									pausedCreativeResumeUntil.set(SystemClock.uptimeMillis() + PAUSED_CREATIVE_RESUME_MS);
									logDownloadFlow("creative download control touch down intercepted, status=" + getCurrentAppStatusForLog());
									return true;
								}
								// For example, a DOWN at uptime 5000 sets the deadline to 6200, so
								// an UP at 5900 is consumed and opens the host dialog. An UP at
								// 6300 falls through to the SDK instead.
								if (isPausedCreativeResumePending(pausedCreativeResumeUntil)) {
									pausedCreativeResumeUntil.set(0L);
									logDownloadFlow("creative download control touch up -> emit host control confirm, status=" + getCurrentAppStatusForLog());
									emitCreativeDownloadControlConfirm();
									return true;
								}
							}
						} else if (hitNormalClick) {
							// A touch on a normal click view starts or restarts the suppression
							// window.
							markNormalClickDownloadSuppress(normalClickDownloadSuppressUntil, normalClickWasDownloading);
						}
					} else if (action == MotionEvent.ACTION_CANCEL) {
						// A cancelled gesture closes both windows, so a later callback is not
						// mistaken for part of it.
						normalClickDownloadSuppressUntil.set(0L);
						pausedCreativeResumeUntil.set(0L);
					}
				} catch (Throwable ignored) {
					// Any failure closes both windows and hands the event on unchanged.
					normalClickDownloadSuppressUntil.set(0L);
					pausedCreativeResumeUntil.set(0L);
				}
				return super.dispatchTouchEvent(ev);
			}
		};
		// The host installs the provider container before the view lists are built, because those
		// lists substitute this container for the host's own.
		binding.installProviderContainer(nativeContainer);

		// The host's own container is replaced by nativeContainer, since that is the view bound to
		// the SDK and reported back in clicks.
		for (View clickView : clickViews) {
			if (clickView != adContainer) {
				newClickViews.add(clickView);
			} else {
				newClickViews.add(nativeContainer);
			}
		}
		for (View creativeView : creativeViews) {
			if (creativeView != adContainer) {
				newCreativeViews.add(creativeView);
			} else {
				newCreativeViews.add(nativeContainer);
			}
		}

		FrameLayout.LayoutParams logoLayoutParams = binding.getLogoLayoutParams();
		// Binds with the substituted lists. The same lists are captured by the touch handler and
		// by onADClicked for classification.
		boundAdData.bindAdToView(activity, nativeContainer, logoLayoutParams, newCreativeViews, newClickViews);
		boundAdData.setNativeAdEventListener(new NativeADEventListenerWithClickInfo() {
			// Name and size are read once when the listener is created and reused in every
			// download event.
			final String appName = getComplianceInfo().getAppName();
			final long apkSize = boundAdData.getAppMiitInfo() == null ? 0 : boundAdData.getAppMiitInfo().getPackageSizeBytes();

			@Override
			public void onADExposed() {
				if (released.get()) {
					return;
				}
				eventSink.onShow(adContainer);
			}

			@Override
			public void onADClicked(View clickView) {
				if (released.get()) {
					return;
				}
				try {
					// A click matches a list when the clicked view or any of its ancestors is in
					// it, and creative matches take priority.
					boolean creativeClick = isViewInList(clickView, newCreativeViews);
					boolean normalClick = !creativeClick && isViewInList(clickView, newClickViews);
					logDownloadFlow("onADClicked fromCreative=" + creativeClick + ", fromNormal=" + normalClick
							+ ", suppressing=" + isNormalClickDownloadSuppressing(normalClickDownloadSuppressUntil)
							+ ", status=" + getCurrentAppStatusForLog());
					if (creativeClick) {
						normalClickDownloadSuppressUntil.set(0L);
					} else if (normalClick) {
						markNormalClickDownloadSuppress(normalClickDownloadSuppressUntil, normalClickWasDownloading);
					} else if (isNormalClickDownloadSuppressing(normalClickDownloadSuppressUntil)) {
						markNormalClickDownloadSuppress(normalClickDownloadSuppressUntil, normalClickWasDownloading);
					}
				} catch (Throwable ignored) {
					normalClickDownloadSuppressUntil.set(0L);
				}
				// The click reaches the host whatever the classification was.
				eventSink.onClick(clickView);
			}

			@Override
			public void onADError(AdError error) {
				if (released.get()) {
					return;
				}
				eventSink.onRenderFailure(null, error.getErrorCode(), error.getErrorMsg());
			}

			@Override
			public void onADStatusChanged() {
				if (released.get()) {
					return;
				}
				int appStatus = boundAdData.getAppStatus();
				logDownloadFlow("onADStatusChanged status=" + appStatusToString(appStatus)
						+ ", haveDownloading=" + haveDownloading.get()
						+ ", suppressing=" + isNormalClickDownloadSuppressing(normalClickDownloadSuppressUntil));
				// Statuses are separate ifs, but a single value can match only one of them.
				// DOWNLOADING inside a normal-click window is rolled back and not reported;
				// otherwise the progress timer starts.
				if (appStatus == 4) {
					if (trySuppressNormalClickDownload(nativeContainer, normalClickDownloadSuppressUntil, normalClickWasDownloading)) {
						logDownloadFlow("onADStatusChanged suppressed downloading callback");
						return;
					}
					startDownload(boundAdData, appName, apkSize);
				}
				if (appStatus == 8) {
					// FINISHED, INSTALLED and FAILED all stop the timer first, so no progress tick
					// follows the terminal event.
					stopDownload();
					eventSink.onDownloadComplete(apkSize, apkSize, appName, "");
				}
				if (appStatus == 1) {
					stopDownload();
					eventSink.onInstalled(apkSize, appName, "");
				}
				if (appStatus == 16) {
					stopDownload();
					// Failures carry error code -1 and the byte count from the last progress tick.
					eventSink.onDownloadFailure(apkSize, apkSize, curBytes, appName, "", -1, "");
				}
				if (appStatus == 32) {
					// A PAUSED report inside a normal-click window is suppressed in the same way
					// as DOWNLOADING.
					if (trySuppressNormalClickDownload(nativeContainer, normalClickDownloadSuppressUntil, normalClickWasDownloading)) {
						logDownloadFlow("onADStatusChanged suppressed paused callback");
						return;
					}
					stopDownload();
					eventSink.onDownloadPause(apkSize, apkSize, curBytes, appName, "");
				}
			}
		});
		// Reports a state that already exists at bind time. For example, an app already
		// downloading starts the timer at once without waiting for a status change.
		syncCurrentDownloadStatus(boundAdData);

		// A video ad needs its media view bound even when the host has not asked for it yet.
		if (boundAdData.getAdPatternType() == 2) {
			getMediaView();
		}
		// Video autoplays muted with a cover image and progress bar, and user controls are off.
		boundAdData.bindMediaView(mediaView, new VideoOption.Builder()
				.setAutoPlayMuted(true)
				.setAutoPlayPolicy(1)
				.setNeedCoverImage(true)
				.setNeedProgressBar(true)
				.setEnableUserControl(false)
				.build(), new NativeADMediaListener() {
			@Override
			public void onVideoInit() {
			}

			@Override
			public void onVideoLoading() {
			}

			@Override
			public void onVideoReady() {
				if (released.get()) {
					return;
				}
				eventSink.onVideoPrepared();
			}

			@Override
			public void onVideoStart() {
				if (released.get()) {
					return;
				}
				eventSink.onVideoStart();
			}

			@Override
			public void onVideoPause() {
				if (released.get()) {
					return;
				}
				eventSink.onVideoPause();
			}

			@Override
			public void onVideoResume() {
				if (released.get()) {
					return;
				}
				eventSink.onVideoResume();
			}

			@Override
			public void onVideoCompleted() {
				if (released.get()) {
					return;
				}
				// Duration is not tracked here, so completion reports 0.
				eventSink.onVideoComplete(0L);
			}

			@Override
			public void onVideoError(AdError error) {
				if (released.get()) {
					return;
				}
				eventSink.onVideoFailure(error.getErrorCode(), error.getErrorMsg());
			}

			@Override
			public void onVideoStop() {
				if (released.get()) {
					return;
				}
				// A stop reaches the host as a pause.
				eventSink.onVideoPause();
			}

			@Override
			public void onVideoClicked() {
			}

			@Override
			public void onVideoLoaded(int videoDuration) {
			}
		});

		// Self double window routes SDK confirm requests through the host. A binding that is
		// neither double window nor self double window answers them automatically, and a plain
		// double window sets no listener.
		if (boundAdData.isAppAd()) {
			if (binding.isSelfDoubleWindow()) {
				boundAdData.setDownloadConfirmListener(new DownloadConfirmListener() {
					@Override
					public void onDownloadConfirm(Activity activity, int scenes, String infoUrl, DownloadConfirmCallBack gdtCallBack) {
						if (released.get()) {
							// After release, any SDK request is declined immediately.
							gdtCallBack.onCancel();
							return;
						}
						logDownloadFlow("GDT onDownloadConfirm scenes=" + scenes
								+ ", status=" + getCurrentAppStatusForLog()
								+ ", haveDownloading=" + haveDownloading.get()
								+ ", suppressing=" + isNormalClickDownloadSuppressing(normalClickDownloadSuppressUntil)
								+ ", hasInfoUrl=" + (infoUrl != null && infoUrl.length() > 0));
						// Inside a normal-click window: if a download was running at click time,
						// the SDK callback is confirmed at once.
						if (isNormalClickDownloadSuppressing(normalClickDownloadSuppressUntil)) {
							if (normalClickWasDownloading.get()) {
								try {
									gdtCallBack.onConfirm();
								} catch (Throwable throwable) {
									logDownloadFlow("normal-click suppress gdt callback failed: " + throwable.getClass().getSimpleName());
								}
								logDownloadFlow("normal-click suppress kept downloading gdt confirm");
							} else {
								// Otherwise the SDK callback is parked as the pending decision for
								// a later creative tap. The one-element array lets the listener
								// and the timeout refer to the listener itself.
								final DownloadDecision[] pendingListener = new DownloadDecision[1];
								DownloadDecision listener = new DownloadDecision() {
									@Override
									public void onDownloadConfirm() {
										try {
											logDownloadFlow("pending normal-click confirm -> gdtCallBack.onConfirm(), status=" + getCurrentAppStatusForLog());
											gdtCallBack.onConfirm();
										} catch (Throwable throwable) {
											logDownloadFlow("pending normal-click confirm failed: " + throwable.getClass().getSimpleName());
										}
										clearDownloadDecision(pendingListener[0]);
									}

									@Override
									public void onDownloadCancel() {
										try {
											logDownloadFlow("pending normal-click cancel -> gdtCallBack.onCancel(), status=" + getCurrentAppStatusForLog());
											gdtCallBack.onCancel();
										} catch (Throwable throwable) {
											logDownloadFlow("pending normal-click cancel failed: " + throwable.getClass().getSimpleName());
										}
										clearDownloadDecision(pendingListener[0]);
									}
								};
								pendingListener[0] = listener;
								setDownloadDecision(listener);
								nativeContainer.postDelayed(new Runnable() {
									@Override
									public void run() {
										// The timeout acts only if this listener is still pending;
										// a replaced or cleared decision makes it a no-op.
										if (pendingDownloadDecision != pendingListener[0]) {
											return;
										}
										try {
											gdtCallBack.onCancel();
										} catch (Throwable throwable) {
											logDownloadFlow("pending normal-click timeout cancel failed: " + throwable.getClass().getSimpleName());
										}
										clearDownloadDecision(pendingListener[0]);
										logDownloadFlow("pending normal-click gdt confirm timeout canceled");
									}
								}, PENDING_NORMAL_CLICK_CONFIRM_MS);
								logDownloadFlow("normal-click suppress deferred gdt confirm to creative control");
							}
							return;
						}
						// Outside a window, any leftover window is closed and the host is asked
						// through onDownloadWindowConfirm.
						normalClickDownloadSuppressUntil.set(0L);
						logDownloadFlow("emit host onDownloadWindowConfirm");
						setDownloadDecision(new DownloadDecision() {
							@Override
							public void onDownloadConfirm() {
								if (released.get()) {
									gdtCallBack.onCancel();
									setDownloadDecision(null);
									return;
								}
								logDownloadFlow("host onDownloadConfirm status=" + getCurrentAppStatusForLog()
										+ ", haveDownloading=" + haveDownloading.get());
								// On host confirm: a paused download that resumes through
								// reflection and a running download both decline the SDK callback.
								// Only an idle ad confirms the SDK callback to start the download.
								if (isCurrentAppStatus(32) && reflectResumeAppDownload()) {
									logDownloadFlow("paused resume reflected -> gdtCallBack.onCancel()");
									gdtCallBack.onCancel();
								} else if (haveDownloading.get()) {
									logDownloadFlow("host confirm while downloading -> gdtCallBack.onCancel()");
									gdtCallBack.onCancel();
								} else {
									logDownloadFlow("host confirm idle -> gdtCallBack.onConfirm()");
									gdtCallBack.onConfirm();
								}
								setDownloadDecision(null);
							}

							@Override
							public void onDownloadCancel() {
								if (released.get()) {
									gdtCallBack.onCancel();
									setDownloadDecision(null);
									return;
								}
								logDownloadFlow("host onDownloadCancel status=" + getCurrentAppStatusForLog()
										+ ", haveDownloading=" + haveDownloading.get());
								// On host cancel, the mapping is reversed while downloading: the
								// SDK callback is confirmed. When idle it is cancelled.
								if (haveDownloading.get()) {
									logDownloadFlow("host cancel while downloading -> gdtCallBack.onConfirm()");
									gdtCallBack.onConfirm();
								} else {
									logDownloadFlow("host cancel idle -> gdtCallBack.onCancel()");
									gdtCallBack.onCancel();
								}
								setDownloadDecision(null);
							}
						});
						eventSink.onDownloadWindowConfirm();
					}
				});
			} else if (!binding.isDoubleWindow()) {
				boundAdData.setDownloadConfirmListener(new DownloadConfirmListener() {
					@Override
					public void onDownloadConfirm(Activity activity, int scenes,
					                              String infoUrl, DownloadConfirmCallBack callBack) {
						if (released.get()) {
							callBack.onCancel();
							return;
						}
						// Without a host dialog, a request is declined while downloading and
						// accepted when idle.
						if (haveDownloading.get()) {
							callBack.onCancel();
						} else {
							callBack.onConfirm();
						}
					}
				});
			}
		}
	}

	/**
	 * Matches by identity, then walks the clicked view's parent chain. A label inside a listed
	 * container therefore matches that container.
	 */
	private boolean isViewInList(View clickView, List<View> views) {
		if (clickView == null || views == null || views.isEmpty()) {
			return false;
		}
		for (View view : views) {
			if (view == null) {
				continue;
			}
			if (clickView == view) {
				return true;
			}
			View current = clickView;
			while (current.getParent() instanceof View) {
				current = (View) current.getParent();
				if (current == view) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Invisible views are skipped. Coordinates are truncated to int, and Rect.contains excludes
	 * the right and bottom edges.
	 */
	private boolean isTouchInList(float rawX, float rawY, List<View> views) {
		if (views == null || views.isEmpty()) {
			return false;
		}
		Rect rect = new Rect();
		int[] position = new int[2];
		for (View view : views) {
			if (view == null || view.getVisibility() != View.VISIBLE) {
				continue;
			}
			view.getLocationOnScreen(position);
			rect.set(position[0], position[1], position[0] + view.getWidth(), position[1] + view.getHeight());
			if (rect.contains((int) rawX, (int) rawY)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Snapshots whether a download is running, re-arms the once-per-window rollback, and sets the
	 * deadline; at uptime 10000 the window runs to 13000.
	 */
	private void markNormalClickDownloadSuppress(AtomicLong suppressUntil, AtomicBoolean wasDownloading) {
		wasDownloading.set(haveDownloading.get());
		normalClickSuppressHandled.set(false);
		suppressUntil.set(SystemClock.uptimeMillis() + NORMAL_CLICK_DOWNLOAD_SUPPRESS_MS);
	}

	private boolean isNormalClickDownloadSuppressing(AtomicLong suppressUntil) {
		// The deadline itself still counts as inside the window.
		return SystemClock.uptimeMillis() <= suppressUntil.get();
	}

	private boolean isPausedCreativeResumePending(AtomicLong resumeUntil) {
		return SystemClock.uptimeMillis() <= resumeUntil.get();
	}

	/**
	 * Chooses what a creative download-control tap asks the host and what each answer does, based
	 * on the SDK status at tap time.
	 */
	private void emitCreativeDownloadControlConfirm() {
		boolean downloading = isCurrentAppStatus(4) || haveDownloading.get();
		boolean paused = isCurrentAppStatus(32);
		boolean finished = isCurrentAppStatus(8);
		// Idle with a parked decision (the deferred normal-click one) only shows the dialog again,
		// and the parked decision answers it.
		if (!downloading && !paused && hasPendingDownloadDecision()) {
			logDownloadFlow("idle creative control -> emit host confirm with pending gdt callback, status=" + getCurrentAppStatusForLog());
			eventSink.onDownloadWindowConfirm();
			return;
		}
		if (finished) {
			// For a finished download, confirm tries to install the downloaded task and cancel
			// does nothing but clear.
			setDownloadDecision(new DownloadDecision() {
				@Override
				public void onDownloadConfirm() {
					boolean invoked = reflectInstallDownloadedApp();
					logDownloadFlow("finished creative host confirm -> reflect install=" + invoked + ", status=" + getCurrentAppStatusForLog());
					setDownloadDecision(null);
				}

				@Override
				public void onDownloadCancel() {
					logDownloadFlow("finished creative host cancel, status=" + getCurrentAppStatusForLog());
					setDownloadDecision(null);
				}
			});
			eventSink.onDownloadWindowConfirm();
			return;
		}
		// Captured at tap time so the answer applies to the state the dialog was shown for.
		final boolean wasDownloading = downloading;
		setDownloadDecision(new DownloadDecision() {
			@Override
			public void onDownloadConfirm() {
				// A running download is paused on either answer. A paused one is resumed only on
				// confirm.
				if (wasDownloading) {
					logDownloadFlow("downloading creative host confirm -> reflect pause, status=" + getCurrentAppStatusForLog());
					boolean invoked = reflectPauseAppDownload();
					logDownloadFlow("downloading creative reflected pause=" + invoked + ", status=" + getCurrentAppStatusForLog());
				} else {
					logDownloadFlow("paused creative host confirm -> reflect resume, status=" + getCurrentAppStatusForLog());
					boolean invoked = reflectResumeAppDownload();
					logDownloadFlow("paused creative reflected resume=" + invoked + ", status=" + getCurrentAppStatusForLog());
				}
				setDownloadDecision(null);
			}

			@Override
			public void onDownloadCancel() {
				if (wasDownloading) {
					logDownloadFlow("downloading creative host cancel -> reflect pause, status=" + getCurrentAppStatusForLog());
					boolean invoked = reflectPauseAppDownload();
					logDownloadFlow("downloading creative reflected pause=" + invoked + ", status=" + getCurrentAppStatusForLog());
				} else {
					logDownloadFlow("paused creative host cancel, status=" + getCurrentAppStatusForLog());
				}
				setDownloadDecision(null);
			}
		});
		eventSink.onDownloadWindowConfirm();
	}

	/**
	 * Returns true when the caller should drop the status callback. Only the first call in a
	 * window runs the rollback, later calls in the same window just return true, and any failure
	 * closes the window.
	 */
	private boolean trySuppressNormalClickDownload(View view, AtomicLong suppressUntil, AtomicBoolean wasDownloading) {
		try {
			if (!isNormalClickDownloadSuppressing(suppressUntil)) {
				return false;
			}
			if (normalClickSuppressHandled.compareAndSet(false, true)) {
				return suppressNormalClickDownload(view, suppressUntil, wasDownloading);
			}
			return true;
		} catch (Throwable throwable) {
			suppressUntil.set(0L);
			return false;
		}
	}

	private boolean suppressNormalClickDownload(View view, AtomicLong suppressUntil, AtomicBoolean wasDownloading) {
		// If no rollback method could be invoked, the window closes and the callback is reported
		// normally.
		if (!reflectRollbackNormalClickDownload(wasDownloading.get())) {
			suppressUntil.set(0L);
			return false;
		}
		// Rollback is repeated at these delays while the window stays open. The last retry, at
		// 2200 ms, still falls inside the 3000 ms window.
		long[] delays = new long[]{60, 180, 420, 900, 1_400, 2_200};
		for (long delay : delays) {
			view.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						if (isNormalClickDownloadSuppressing(suppressUntil)) {
							reflectRollbackNormalClickDownload(wasDownloading.get());
						}
					} catch (Throwable ignored) {
						suppressUntil.set(0L);
					}
				}
			}, delay);
		}
		return true;
	}

	private boolean isCurrentAppStatus(int status) {
		try {
			// False for a null or non-app ad and for any exception from the SDK.
			return adData != null && adData.isAppAd() && adData.getAppStatus() == status;
		} catch (Throwable ignored) {
			return false;
		}
	}

	private boolean isCreativeDownloadControlStatus() {
		// FINISHED counts only when a downloaded apk task can be found, so there is something to
		// install.
		return isCurrentAppStatus(32)
				|| isCurrentAppStatus(4)
				|| (isCurrentAppStatus(8) && hasDownloadedApkTask())
				|| hasPendingDownloadDecision();
	}

	@Override
	public void pauseDownload() {
		// Direct SDK call, used only from DOWNLOADING; any other status is logged and ignored.
		if (adData == null || !adData.isAppAd()) {
			logDownloadFlow("pauseDownload skip not-app, status=" + getCurrentAppStatusForLog());
			return;
		}
		if (!isCurrentAppStatus(4)) {
			logDownloadFlow("pauseDownload skip, status=" + getCurrentAppStatusForLog());
			return;
		}
		try {
			adData.pauseAppDownload();
			logDownloadFlow("pauseDownload direct, status=" + getCurrentAppStatusForLog());
		} catch (Throwable throwable) {
			logDownloadFlow("pauseDownload direct failed: " + throwable.getClass().getSimpleName());
		}
	}

	@Override
	public void resumeDownload() {
		if (adData == null || !adData.isAppAd()) {
			logDownloadFlow("resumeDownload skip not-app, status=" + getCurrentAppStatusForLog());
			return;
		}
		// Resume is attempted only from PAUSED.
		if (!isCurrentAppStatus(32)) {
			logDownloadFlow("resumeDownload skip, status=" + getCurrentAppStatusForLog());
			return;
		}
		try {
			adData.resumeAppDownload();
			logDownloadFlow("resumeDownload direct, status=" + getCurrentAppStatusForLog());
		} catch (Throwable throwable) {
			logDownloadFlow("resumeDownload direct failed: " + throwable.getClass().getSimpleName());
		}
	}

	private boolean reflectResumeAppDownload() {
		// Tried on the ad object and on any delegate ad held in one of its fields; the result is
		// true if either call succeeded.
		boolean invoked = invokeDownloadControlMethods(adData, RESUME_DOWNLOAD_METHODS);
		Object delegate = getDelegateAdData(adData);
		if (delegate != null && delegate != adData) {
			invoked |= invokeDownloadControlMethods(delegate, RESUME_DOWNLOAD_METHODS);
		}
		logDownloadFlow("reflectResumeAppDownload invoked=" + invoked + ", status=" + getCurrentAppStatusForLog());
		return invoked;
	}

	private boolean reflectPauseAppDownload() {
		boolean invoked = invokeDownloadControlMethods(adData, PAUSE_DOWNLOAD_METHODS);
		Object delegate = getDelegateAdData(adData);
		if (delegate != null && delegate != adData) {
			invoked |= invokeDownloadControlMethods(delegate, PAUSE_DOWNLOAD_METHODS);
		}
		logDownloadFlow("reflectPauseAppDownload invoked=" + invoked + ", status=" + getCurrentAppStatusForLog());
		return invoked;
	}

	private boolean reflectInstallDownloadedApp() {
		// The task is looked up on the ad first and on its delegate only when that lookup finds
		// nothing.
		Object task = getDownloadedApkTask(adData);
		Object delegate = getDelegateAdData(adData);
		if (task == null && delegate != null && delegate != adData) {
			task = getDownloadedApkTask(delegate);
		}
		boolean invoked = invokeInstallDownloadedApkTask(task);
		logDownloadFlow("reflectInstallDownloadedApp invoked=" + invoked
				+ ", task=" + (task == null ? "null" : task.getClass().getName()));
		return invoked;
	}

	private boolean reflectRollbackNormalClickDownload(boolean wasDownloading) {
		// A click that interrupted a running download resumes it, and one that started from idle
		// stops it.
		String[] methods = wasDownloading ? RESUME_DOWNLOAD_METHODS : STOP_DOWNLOAD_METHODS;
		boolean invoked = invokeDownloadControlMethods(adData, methods);
		Object delegate = getDelegateAdData(adData);
		if (delegate != null && delegate != adData) {
			invoked |= invokeDownloadControlMethods(delegate, methods);
		}
		return invoked;
	}

	private boolean hasDownloadedApkTask() {
		Object task = getDownloadedApkTask(adData);
		Object delegate = getDelegateAdData(adData);
		// True when either the ad or its delegate yields a task.
		return task != null || (delegate != null && delegate != adData && getDownloadedApkTask(delegate) != null);
	}

	// Looks up the SDK's internal apk task for the ad's package through its obfuscated plugin classes.
	private Object getDownloadedApkTask(Object target) {
		// Without a package name there is nothing to look up, so null is returned.
		String pkg = getDownloadPackageName(target);
		if (pkg == null || pkg.length() == 0 || target == null) {
			return null;
		}
		try {
			// Loaded through the target's own class loader so the lookup sees the same plugin
			// classes as the ad.
			Class<?> lClass = Class.forName("com.qq.e.comm.plugin.apkmanager.l", true, target.getClass().getClassLoader());
			Method instanceMethod = findNoArgMethod(lClass, "e");
			if (instanceMethod == null) {
				return null;
			}
			instanceMethod.setAccessible(true);
			// Static no-arg method, invoked with a null receiver.
			Object instance = instanceMethod.invoke(null);
			if (instance == null) {
				return null;
			}
			Method getTask = findOneArgMethod(instance.getClass(), "c", String.class);
			if (getTask == null) {
				return null;
			}
			getTask.setAccessible(true);
			// Any reflective failure along the way yields null rather than an exception.
			return getTask.invoke(instance, pkg);
		} catch (Throwable ignored) {
			return null;
		}
	}

	private String getDownloadPackageName(Object target) {
		String pkg = null;
		try {
			// A chain of no-arg calls; a null at any step propagates through invokeNoArgObject and
			// ends as null.
			Object pkgObject = invokeNoArgObject(invokeNoArgObject(invokeNoArgObject(target, "v"), "F"), "e");
			if (pkgObject instanceof String) {
				pkg = (String) pkgObject;
			}
		} catch (Throwable ignored) {
		}
		return pkg;
	}

	private boolean invokeInstallDownloadedApkTask(Object task) {
		if (task == null) {
			return false;
		}
		try {
			// Static one-argument method b is called with the task, and true means the call
			// returned without throwing.
			Class<?> pfClass = Class.forName("com.qq.e.comm.plugin.pf", true, task.getClass().getClassLoader());
			Method method = findOneArgMethod(pfClass, "b", task.getClass());
			if (method == null) {
				return false;
			}
			method.setAccessible(true);
			method.invoke(null, task);
			return true;
		} catch (Throwable ignored) {
			return false;
		}
	}

	private boolean hasPendingDownloadDecision() {
		return pendingDownloadDecision != null;
	}

	private void setDownloadDecision(DownloadDecision downloadDecision) {
		pendingDownloadDecision = downloadDecision;
	}

	/**
	 * Clears only if the expected decision is still current, so a late answer from an older one
	 * cannot wipe a newer one.
	 */
	private void clearDownloadDecision(DownloadDecision expected) {
		if (pendingDownloadDecision == expected) {
			pendingDownloadDecision = null;
		}
	}

	private boolean invokeDownloadControlMethods(Object target, String[] methodNames) {
		if (target == null) {
			return false;
		}
		boolean invoked = false;
		// Every name is tried, not just the first match, so the stop list may run several methods
		// on one target.
		for (String name : methodNames) {
			try {
				Method method = findNoArgMethod(target.getClass(), name);
				if (method == null) {
					continue;
				}
				method.setAccessible(true);
				method.invoke(target);
				logDownloadFlow("invokeDownloadControlMethods success method=" + name
						+ ", target=" + target.getClass().getName());
				invoked = true;
			} catch (Throwable ignored) {
			}
		}
		return invoked;
	}

	private Object invokeNoArgObject(Object target, String methodName) {
		if (target == null) {
			return null;
		}
		try {
			Method method = findNoArgMethod(target.getClass(), methodName);
			if (method == null) {
				return null;
			}
			method.setAccessible(true);
			return method.invoke(target);
		} catch (Throwable ignored) {
			return null;
		}
	}

	private Method findNoArgMethod(Class<?> clazz, String methodName) {
		Class<?> current = clazz;
		// Searches declared methods, including private ones, up the superclass chain, then public
		// methods including those from interfaces.
		while (current != null) {
			try {
				return current.getDeclaredMethod(methodName);
			} catch (NoSuchMethodException ignored) {
				current = current.getSuperclass();
			}
		}
		try {
			return clazz.getMethod(methodName);
		} catch (NoSuchMethodException ignored) {
			return null;
		}
	}

	private Method findOneArgMethod(Class<?> clazz, String methodName, Class<?> argClass) {
		Class<?> current = clazz;
		while (current != null) {
			Method method = findOneArgDeclaredMethod(current, methodName, argClass);
			if (method != null) {
				return method;
			}
			current = current.getSuperclass();
		}
		// Falls back to public methods for matches the superclass walk missed.
		for (Method method : clazz.getMethods()) {
			if (isOneArgMethodMatch(method, methodName, argClass)) {
				return method;
			}
		}
		return null;
	}

	private Method findOneArgDeclaredMethod(Class<?> clazz, String methodName, Class<?> argClass) {
		for (Method method : clazz.getDeclaredMethods()) {
			if (isOneArgMethodMatch(method, methodName, argClass)) {
				return method;
			}
		}
		return null;
	}

	private boolean isOneArgMethodMatch(Method method, String methodName, Class<?> argClass) {
		if (!methodName.equals(method.getName())) {
			return false;
		}
		Class<?>[] parameterTypes = method.getParameterTypes();
		// The single parameter must accept argClass, so a method taking a supertype also matches.
		return parameterTypes.length == 1 && parameterTypes[0].isAssignableFrom(argClass);
	}

	/**
	 * Returns the value of the first field typed as NativeUnifiedADData, searching from the
	 * concrete class upward. That value may be null, and an access failure stops the search with
	 * null.
	 */
	private Object getDelegateAdData(Object target) {
		if (target == null) {
			return null;
		}
		Class<?> clazz = target.getClass();
		while (clazz != null) {
			Field[] fields = clazz.getDeclaredFields();
			for (Field field : fields) {
				if (NativeUnifiedADData.class.isAssignableFrom(field.getType())) {
					try {
						field.setAccessible(true);
						return field.get(target);
					} catch (Throwable ignored) {
						return null;
					}
				}
			}
			clazz = clazz.getSuperclass();
		}
		return null;
	}

	private String getCurrentAppStatusForLog() {
		try {
			if (adData == null || !adData.isAppAd()) {
				return "not_app";
			}
			return appStatusToString(adData.getAppStatus());
		} catch (Throwable throwable) {
			// Logging never throws; an SDK failure becomes "error:" plus the exception's simple
			// name.
			return "error:" + throwable.getClass().getSimpleName();
		}
	}

	private String appStatusToString(int appStatus) {
		switch (appStatus) {
			case 0:
				return "UNKNOWN(" + appStatus + ")";
			case 1:
				return "INSTALLED(" + appStatus + ")";
			case 4:
				return "DOWNLOADING(" + appStatus + ")";
			case 8:
				return "FINISHED(" + appStatus + ")";
			case 16:
				return "FAILED(" + appStatus + ")";
			case 32:
				return "PAUSED(" + appStatus + ")";
			default:
				return "OTHER(" + appStatus + ")";
		}
	}

	private void logDownloadFlow(String message) {
		// Each line is prefixed with uptime so entries from different threads can be ordered.
		Log.d(DOWNLOAD_FLOW_TAG, SystemClock.uptimeMillis() + " GDT " + message);
	}

	private void syncCurrentDownloadStatus(NativeUnifiedADData boundAdData) {
		// Nothing is reported for non-app ads or after release.
		if (!boundAdData.isAppAd() || released.get()) {
			return;
		}
		int appStatus = boundAdData.getAppStatus();
		String appName = getComplianceInfo().getAppName();
		long apkSize = getApkSizeBytes();
		if (appStatus == 4) {
			startDownload(boundAdData, appName, apkSize);
		} else if (appStatus == 8) {
			stopDownload();
			eventSink.onDownloadComplete(apkSize, apkSize, appName, "");
		} else if (appStatus == 1) {
			stopDownload();
			eventSink.onInstalled(apkSize, appName, "");
		} else if (appStatus == 16) {
			stopDownload();
			eventSink.onDownloadFailure(apkSize, apkSize, curBytes, appName, "", -1, "");
		} else if (appStatus == 32) {
			stopDownload();
			eventSink.onDownloadPause(apkSize, apkSize, curBytes, appName, "");
		}
	}

	void startDownload(final NativeUnifiedADData downloadAdData,
	                   final String appName,
	                   final long apkSize) {
		if (released.get()) {
			return;
		}
		// Only the false-to-true transition starts a timer, so repeated DOWNLOADING callbacks
		// neither duplicate onDownloadStart nor start extra timers.
		if (haveDownloading.compareAndSet(false, true)) {
			eventSink.onDownloadStart(apkSize, appName, "");
			progressTimer = new Timer();
			progressTimerTask = new TimerTask() {
				@Override
				public void run() {
					if (released.get()) {
						return;
					}
					int progress;
					try {
						progress = downloadAdData.getProgress();
					} catch (Exception ignored) {
						return;
					}
					if (released.get()) {
						return;
					}
					// Under the session's lock, so a tick that stopDownload() has overtaken sends
					// nothing after complete or pause, and the byte count reads whole on either
					// thread.
					synchronized (TapGDTNativeFeedSession.this) {
						if (progressTimerTask != this) {
							return;
						}
						// Percent progress becomes bytes: a 2000000-byte apk at 45 gives 900000.
						// The multiplication is done in long before dividing.
						curBytes = apkSize * progress / 100;
						eventSink.onDownloadProgress(apkSize, apkSize, curBytes, appName, "");
					}
				}
			};
			// The first tick runs at once, then every 300 ms.
			progressTimer.schedule(progressTimerTask, 0, 300);
		}
	}

	/**
	 * Synchronized with the tick body, so once this returns a tick sees a different task and sends
	 * nothing more.
	 */
	synchronized void stopDownload() {
		haveDownloading.set(false);
		if (progressTimerTask != null) {
			progressTimerTask.cancel();
			progressTimerTask = null;
		}
		if (progressTimer != null) {
			progressTimer.cancel();
			progressTimer = null;
		}
	}

	@Override
	public View getMediaView() {
		if (mediaView != null) {
			return mediaView;
		}
		if (mediaView == null) {
			// Double-checked creation so concurrent callers share one MediaView, sized to the
			// accepted width and height.
			synchronized (this) {
				if (mediaView == null) {
					Context ctx = context.get();
					if (ctx == null) {
						// A collected context leaves the view uncreated and returns null; a later
						// call may try again.
						return null;
					}
					mediaView = new MediaView(ctx);
					FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mediaView.getLayoutParams();
					if (layoutParams == null) {
						layoutParams = new FrameLayout.LayoutParams(
								acceptedWidth,
								acceptedHeight
						);
					} else {
						layoutParams.width = acceptedWidth;
						layoutParams.height = acceptedHeight;
					}
					mediaView.setLayoutParams(layoutParams);
					mediaView.setVisibility(View.VISIBLE);
				}
			}
		}
		return mediaView;
	}

	@Override
	public void destroy() {
		// Only the first call releases; repeats return at once.
		if (!released.compareAndSet(false, true)) {
			return;
		}
		stopDownload();
		// Dropped so later confirmDownload()/cancelDownload() calls do nothing.
		pendingDownloadDecision = null;
		NativeUnifiedADData toDestroy = adData;
		adData = null;
		if (toDestroy != null) {
			try {
				// Listeners are detached before destroy so the SDK has nothing to call back into.
				toDestroy.setNativeAdEventListener(null);
			} catch (Exception ignored) {
			}
			try {
				toDestroy.setDownloadConfirmListener(null);
			} catch (Exception ignored) {
			}
			toDestroy.destroy();
		}
		mediaView = null;
	}

	@Override
	public boolean isValid() {
		return adData != null && adData.isValid();
	}

	@Override
	public long getPrice() {
		// The ad's eCPM is used as its price.
		return adData == null ? 0L : adData.getECPM();
	}

	@Override
	public void sendWin(long winPrice, long claimedSecPrice, String competeType) {
		if (adData != null) {
			// Win and loss reports go to the SDK only while the ad is still held.
			adData.sendWinNotification(Utils.getWinMap(winPrice, claimedSecPrice));
		}
	}

	@Override
	public void sendLoss(long winPrice, String lossType, String reason) {
		if (adData != null) {
			adData.sendLossNotification(Utils.getLossMap(winPrice, lossType, reason));
		}
	}

	@Override
	public void confirmDownload() {
		// The volatile field is read once, so a concurrent clear cannot null it between the check
		// and the call.
		DownloadDecision listener = pendingDownloadDecision;
		if (listener != null) {
			listener.onDownloadConfirm();
		}
	}

	@Override
	public void cancelDownload() {
		DownloadDecision listener = pendingDownloadDecision;
		if (listener != null) {
			listener.onDownloadCancel();
		}
	}

	/**
	 * Holds how a pending SDK confirm request, or a creative-control tap, is resolved once the
	 * host answers its download dialog.
	 */
	private interface DownloadDecision {
		void onDownloadConfirm();

		void onDownloadCancel();
	}
}
