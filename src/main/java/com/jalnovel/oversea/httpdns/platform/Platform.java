/*
 * Sends messages from this library to whichever game engine hosts it. At class load, findPlatform
 * probes for Cocos, then Unity, then Unreal classes and keeps one instance. install must receive
 * an IMessageChannelConfig before get, which otherwise throws. The instance sendMessage passes
 * msg.content through reflection: the base class and the Unreal variant call a static String
 * method named msg.methodName on the configured JNI class, Unity calls UnitySendMessage, and Cocos
 * may post the call to its GL thread. The static sendMessage(String) goes through native
 * JniWrapper.notify instead.
 */
package com.jalnovel.oversea.httpdns.platform;

import android.app.Activity;
import android.content.Context;

import com.epicgames.ue4.GameActivity;
import com.jalnovel.oversea.httpdns.base.log.DnsLog;

import java.lang.reflect.Method;

public class Platform {

	public static final int PLATFORM_NONE = 0;

	/**
	 * Chosen once when the class loads and never reassigned; this does not depend on install
	 * having been called.
	 */
	private static Platform sPlatform = findPlatform();

	// Picks the first engine whose classes are present: Cocos, then Unity, then Unreal.
	private static Platform findPlatform() {
		Platform platform;
		// Order matters: a host that has both Cocos and Unity classes gets the Cocos variant.
		if ((platform = CocosPlatform.create()) != null) {
			return platform;
		}

		if ((platform = UnityPlatform.create()) != null) {
			return platform;
		}

		if ((platform = GameActivityPlatform.create()) != null) {
			return platform;
		}

		// Fallback when no engine class is present: getActivity returns null, and sendMessage
		// calls the JNI class directly.
		return new Platform();
	}

	public static Platform get() {
		// Only the config is checked; sPlatform is always set by class initialization.
		if (sMessageChannelConfig == null) {
			throw new IllegalStateException("MessageChannelConfig has not installed yet");
		}

		return sPlatform;
	}

	private static IMessageChannelConfig sMessageChannelConfig;

	public static void install(IMessageChannelConfig messageChannelConfig) {
		if (messageChannelConfig == null) {
			throw new IllegalArgumentException("messageChannelConfig can not be null");
		}

		// A later install replaces the config, and every sendMessage reads it at call time.
		sMessageChannelConfig = messageChannelConfig;
	}

	private Platform() {

	}

	/**
	 * Remains 0 until setMsgBridgePtr is called and is passed unchanged to JniWrapper.notify.
	 */
	private static long sObserverMsgBridgePtr = 0;

	public static void setMsgBridgePtr(long msgBridgePtr) {
		sObserverMsgBridgePtr = msgBridgePtr;
	}

	public static void sendMessage(String msg) {
		if (msg == null) {
			throw new IllegalArgumentException("msg can not be null");
		}
		try {
			DnsLog.d("SendToEngine: " + msg);
			JniWrapper.notify(sObserverMsgBridgePtr, msg);
		} catch (Throwable e) {
			DnsLog.e("sendToEngine failed");
		}
	}

	public void sendMessage(Message msg) {
		if (msg == null) {
			throw new IllegalArgumentException("msg can not be null");
		}

		try {
			// The JNI class must expose a public static method that takes one String; a Message
			// with methodName "m" results in JniClass.m(msg.content).
			Class<?> JniClass = sMessageChannelConfig.getJniClass();
			Method jniMethod = JniClass.getMethod(msg.methodName, String.class);
			jniMethod.invoke(null, msg.content);
		} catch (Exception e) {
			DnsLog.w(e, "Send message failed");
		}
	}

	public Activity getActivity() {
		return null;
	}

	private static class GameActivityPlatform extends Platform {
		private static Class gameActivityClass;

		static {
			try {
				// Looked up by name; if it is not found, the field stays null and create returns
				// null, so findPlatform moves on.
				gameActivityClass = Class.forName(GameActivity.class.getName());
			} catch (ClassNotFoundException e) {
				gameActivityClass = null;
			}
		}

		@Override
		public void sendMessage(Message msg) {
			if (msg == null) {
				throw new IllegalArgumentException("msg can not be null");
			}

			try {
				Class<?> JniClass = sMessageChannelConfig.getJniClass();
				Method jniMethod = JniClass.getMethod(msg.methodName, String.class);
				jniMethod.invoke(null, msg.content);
			} catch (Exception e) {
				DnsLog.w(e, "Send message to Unreal failed");
			}
		}

		private GameActivityPlatform() {

		}

		static Platform create() {
			if (gameActivityClass == null) {
				return null;
			}


			return new GameActivityPlatform();
		}

		@Override
		public Activity getActivity() {
			try {
				// Calls a static no-argument Get on GameActivity; any reflection failure is logged
				// and gives null.
				return ((Activity) gameActivityClass.getMethod("Get").invoke(null));
			} catch (Exception e) {
				DnsLog.w(e, "Get Activity failed");
				return null;
			}
		}



	}


    private static class UnityPlatform extends Platform {
		private static Class unityPlayerClass;

		/**
		 * Looked up lazily and cached; a failed lookup leaves it null, so the next send tries
		 * again.
		 */
		private static Method unitySendMessageMethod;

        static {
            try {
				unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
            } catch (ClassNotFoundException e) {
				unityPlayerClass = null;
            }
        }

        private UnityPlatform() {

        }

        static Platform create() {
            if (unityPlayerClass == null) {
                return null;
            }

            return new UnityPlatform();
        }

        private static Method getUnitySendMessageMethod() {
			if (unitySendMessageMethod != null) {
				return unitySendMessageMethod;
			}

        	try {
                unitySendMessageMethod = unityPlayerClass.getMethod("UnitySendMessage", String.class, String.class, String.class);
            } catch (Exception e) {
                DnsLog.w(e, "Get UnitySendMessage Method failed");
            }

        	return unitySendMessageMethod;
        }

        @Override
        public Activity getActivity() {
            try {
                // Reads the static currentActivity field of UnityPlayer.
                return ((Activity) unityPlayerClass.getField("currentActivity").get(null));
            } catch (Exception e) {
                DnsLog.w(e, "Get Activity failed");
                return null;
            }
        }

        @Override
        public void sendMessage(Message msg) {
            if (msg == null) {
                throw new IllegalArgumentException("msg can not be null");
            }

            try {
                Method method = getUnitySendMessageMethod();
                if (method == null) {
                    DnsLog.w("Send message to Unity failed, since get UnitySendMessage Method failed");
                    return;
                }

                // UnitySendMessage takes the target game object from the config, the method name
                // from the message, and the content as its single argument.
                method.invoke(null, sMessageChannelConfig.getUnityGameObjectName(), msg.methodName, msg.content);
            } catch (Exception e) {
                DnsLog.w(e, "Send message to Unity failed");
            }
        }
    }

    private static class CocosPlatform extends Platform {
        private static Class cocosActivityClass;

        private static Method runOnGLThreadMethod;

        static {
            try {
                cocosActivityClass = Class.forName("org.cocos2dx.lib.Cocos2dxActivity");
            } catch (ClassNotFoundException e) {
                cocosActivityClass = null;
            }
        }

        private CocosPlatform() {

        }

        static Platform create() {
            if (cocosActivityClass == null) {
                return null;
            }

            return new CocosPlatform();
        }

        /**
         * Cached per instance after the first success; a context that is not an Activity leaves it
         * null, so the next call looks again.
         */
        private Activity activity = null;

        private static Method getRunOnGLThreadMethod() {
            if (runOnGLThreadMethod != null) {
                return runOnGLThreadMethod;
            }

			try {
				runOnGLThreadMethod = cocosActivityClass.getMethod("runOnGLThread", Runnable.class);
			} catch (Exception e) {
				DnsLog.w(e, "Get runOnGLThread Method failed");
			}

            return runOnGLThreadMethod;
        }

        @Override
        public Activity getActivity() {
            if (activity != null) {
                return activity;
            }

            try {
                // Cocos2dxActivity.getContext is static, hence invoke with a null receiver.
                Context context = (Context) cocosActivityClass.getMethod("getContext").invoke(null);
                if (context instanceof Activity) {
					activity = (Activity) context;
				}
            } catch (Exception e) {
                DnsLog.w(e, "Get Activity failed");
            }

            return activity;
        }

        @Override
        public void sendMessage(final Message msg) {
            if (msg == null) {
                throw new IllegalArgumentException("msg can not be null");
            }

            try {
                Activity activity = getActivity();
                // An Activity is required on both paths, even when the call will run on the
                // current thread.
                if (activity == null) {
                    DnsLog.w("Send message to Cocos failed, since get Activity failed");
                    return;
                }

                // The method is resolved before choosing a thread, so a missing method name fails
                // here synchronously and is logged by the outer catch.
                final Method jniMethod = sMessageChannelConfig.getJniClass().getMethod(msg.methodName, String.class);

                // When false, the JNI method runs on the calling thread; when true, it is wrapped
                // in a Runnable and passed to the activity's runOnGLThread.
                if (!msg.runOnPlatformSpecificThread) {
                    jniMethod.invoke(null, msg.content);
                } else {
                    Method method = getRunOnGLThreadMethod();
                    if (method == null) {
                        DnsLog.w("Send message to Cocos failed, since get runOnGLThread Method failed");
                        return;
                    }

                    method.invoke(activity, new Runnable() {
                        @Override
                        public void run() {
                            // The Runnable runs later, outside the outer try, so it needs its own
                            // catch to log failures.
                            try {
                                jniMethod.invoke(null, msg.content);
                            } catch (Exception e) {
                                DnsLog.w(e, "Send message to Cocos failed");
                            }
                        }
                    });
                }
            } catch (Exception e) {
                DnsLog.w(e, "Send message to Cocos failed");
            }
        }
    }
}
