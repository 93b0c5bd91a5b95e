/*
 * Wraps a native library's mental-command training and detection functions as static Java calls,
 * with enums that give the integer codes for training events and training-control commands. Each
 * public IEE_MentalCommand method passes its userId and other arguments unchanged to a private
 * native EECognitiv method and returns the native result as is. Setters return a single int, while
 * getters return arrays whose layout is decided on the native side. The library is loaded in a
 * static initializer, so it is present before any native method runs.
 */
package com.zennelor.insight;

public class MentalCommandDetection {

	/**
	 * The codes run 0 to 9 in declaration order, so getType() equals ordinal(), and an int code
	 * from IEE_MentalCommandEventGetType in that range can be mapped back with values()[code]; a
	 * code outside 0 to 9 would throw ArrayIndexOutOfBoundsException.
	 */
	public static enum IEE_MentalCommandEvent_t {
		
		IEE_MentalCommandNoEvent(0), IEE_MentalCommandTrainingStarted(1),
		IEE_MentalCommandTrainingSucceeded(2), IEE_MentalCommandTrainingFailed(3), IEE_MentalCommandTrainingCompleted(4),		
		IEE_MentalCommandTrainingDataErased(5), IEE_MentalCommandTrainingRejected(6), IEE_MentalCommandTrainingReset(7),
		IEE_MentalCommandAutoSamplingNeutralCompleted(8), IEE_MentalCommandSignatureUpdated(9);
		
		/**
		 * Set once by the constructor; getType() returns it.
		 */
		private int cType;
		
		IEE_MentalCommandEvent_t(int _cType) {
			this.cType = _cType;
		}
		
		public int getType() {
			return cType;
		}
		
		
	}

	/**
	 * Codes 0 to 5 match ordinal(); IEE_MentalCommandSetTrainingControl takes a plain int, so
	 * callers pass getType(), for example MC_ACCEPT.getType() is 2.
	 */
	public static enum IEE_MentalCommandTrainingControl_t {
		
		MC_NONE(0), MC_START(1), MC_ACCEPT(2), MC_REJECT(3), MC_ERASE(4), MC_RESET(5);

		private int type;
		
		IEE_MentalCommandTrainingControl_t(int _type) {
			type = _type;
		}
		
		public int getType() {
			return type;
		}
	}
	
	
	
	static {
		// Loading here makes the library available before the first native call of this class.
		System.loadLibrary("bedk");
	}

	/**
	 * Takes no user or event argument; which event is read is decided by the native side.
	 */
	public static int IEE_MentalCommandEventGetType() {
		return EECognitivEventGetType();
	}

	/**
	 * actionBits is a long, so int masks such as IEmoStateDLL action flags widen without loss, for
	 * example 0x0002 | 0x0008 gives 0x000A.
	 */
	public static int IEE_MentalCommandSetActiveActions(int userId,
			long actionBits) {
		return EECognitivSetActiveActions(userId, actionBits);
	}

	/**
	 * The long array is passed through as returned; its contents are defined natively.
	 */
	public static long[] IEE_MentalCommandGetActiveActions(int userId) {
		return EECognitivGetActiveActions(userId);
	}

	public static long[] IEE_MentalCommandGetTrainingTime(int userId) {
		return EECognitivGetTrainingTime(userId);
	}

	/**
	 * control is sent as a raw int, so an IEE_MentalCommandTrainingControl_t value must be
	 * converted with getType() first.
	 */
	public static int IEE_MentalCommandSetTrainingControl(int userId,
            int control) {
		return EECognitivSetTrainingControl(userId, control);
	}
	
	/**
	 * action is passed as a raw int with no check against any enum.
	 */
	public static int IEE_MentalCommandSetTrainingAction(int userId, 
			int action) {
		return EECognitivSetTrainingAction(userId, action);
	}

    public static int[] IEE_MentalCommandGetTrainingAction(int userId)
       {
           return EECognitivGetTrainingAction(userId);
       }

	public static long[] IEE_MentalCommandGetTrainedSignatureActions(int userId) {
		return EECognitivGetTrainedSignatureActions(userId);
	}

    public static float[] IEE_MentalCommandGetOverallSkillRating(int userId)
    {
        return EECognitivGetOverallSkillRating(userId);
    }

    public static float[] IEE_MentalCommandGetActionSkillRating(int userId, int action)
    {
        return EECognitivGetActionSkillRating(userId, action);
    }

    public static int IEE_MentalCommandSetActivationLevel(int userId, int level)
    {
        return EECognitivSetActivationLevel(userId, level);
    }

    /**
     * The three extra ints arrive at the native function, in order, as actionRank, actionPower and
     * actionSensitivity, so swapping them here changes what the library receives.
     */
    public static int IEE_MentalCommandSetActionSensitivity(int userId, int action, 
    		int action1, int action2, int action3) 
    {
        return EECognitivSetActionSensitivity(userId, action, action1, action2, action3);
    }

    public static int[] IEE_MentalCommandGetActivationLevel(int userId)
    {
        return EECognitivGetActivationLevel(userId);
    }

    public static int[] IEE_MentalCommandGetActionSensitivity(int userId)
    {
        return EECognitivGetActionSensitivity(userId);
    }

    /**
     * Starting and stopping neutral sampling are separate native calls with their own int results.
     */
    public static int IEE_MentalCommandStartSamplingNeutral(int userId)
    {
        return EECognitivStartSamplingNeutral(userId);
    }

    public static int IEE_MentalCommandStopSamplingNeutral(int userId)
    {
        return EECognitivStopSamplingNeutral(userId);
    }

    /**
     * The second argument is named deviceId here and in the native declaration, and it is passed
     * on unchanged.
     */
    public static int IEE_MentalCommandSetSignatureCaching(int userId, int deviceId)
    {
        return EECognitivSetSignatureCaching(userId, deviceId);
    }

    public static int[] IEE_MentalCommandGetSignatureCaching(int userId)
    {
        return EECognitivGetSignatureCaching(userId); 
    }

    public static int IEE_MentalCommandSetSignatureCacheSize(int userId, int cacheSize)
    {
        return EECognitivSetSignatureCacheSize(userId, cacheSize);
    }

    public static int[] IEE_MentalCommandGetSignatureCacheSize(int userId)
    {
        return EECognitivGetSignatureCacheSize(userId);
    }

	/**
	 * The JVM binds these private declarations by JNI naming to functions in the loaded library;
	 * the public wrappers above are the only callers shown.
	 */
	private static native int EECognitivEventGetType();

	private static native int EECognitivSetActiveActions(int userId,
			long actionBits);

	private static native long[] EECognitivGetActiveActions(int userId);
	private static native long[] EECognitivGetTrainingTime(int userId);
	private static native int EECognitivSetTrainingControl(int userId,
                             int control);
	private static native int EECognitivSetTrainingAction(int userId, int action);
	private static native long[] EECognitivGetTrainedSignatureActions(int userId);
    private static native float[] EECognitivGetOverallSkillRating(int userId);
    private static native float[] EECognitivGetActionSkillRating(int userId, int action);
	private static native int EECognitivSetActivationLevel(int userId, int level);
	private static native int EECognitivSetActionSensitivity(int userId, int action, int actionRank, int actionPower, int actionSensitivity);
	private static native int[] EECognitivGetActivationLevel(int userId);
	private static native int[] EECognitivGetActionSensitivity(int userId);
    private static native int[] EECognitivGetTrainingAction(int userId);
    private static native int[] EECognitivGetCurrentLevel(int userId);
    /**
     * Takes a user, an action and four level values, all as raw ints.
     */
    private static native int EECognitivSetCurrentLevel(int userId, int action, int level1, int level2, int level3, int level4);
    private static native int EECognitivStartSamplingNeutral(int userId);
    private static native int EECognitivStopSamplingNeutral(int userId);
    private static native int EECognitivSetSignatureCaching(int userId, int deviceId);
    private static native int[] EECognitivGetSignatureCaching(int userId);
    private static native int EECognitivSetSignatureCacheSize(int userId, int cacheSize);
    private static native int[] EECognitivGetSignatureCacheSize(int userId);

}
