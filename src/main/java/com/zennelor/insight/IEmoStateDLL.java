/*
 * Exposes a native signal-processing library as static Java calls, plus enums that pair named
 * constants with the ints that library works with. Every public IS_ method takes no action of its
 * own: it forwards to a private native method of almost the same name and returns its int, float
 * or array result unchanged, with no argument checks. The facial-expression and mental-command
 * enums use single-bit values that can be OR-ed into masks, while the channel and suite enums use
 * consecutive indexes. Because the library is loaded in a static initializer, the first use of any
 * member of the class triggers that load.
 */
package com.zennelor.insight;

public class IEmoStateDLL {

	/**
	 * Each constant holds a distinct bit, so a set of expressions can be built with bitwise OR,
	 * for example FE_BLINK | FE_SMILE gives 0x0002 | 0x0080 = 0x0082.
	 */
	public static enum IEE_FacialExpressionAlgo_t {
		
		
		FE_NEUTRAL(0x0001), 
		FE_BLINK(0x0002), 
		FE_WINK_LEFT(0x0004), 
		FE_WINK_RIGHT(0x0008), 
		FE_HORIEYE(0x0010), 
		FE_SURPRISE(0x0020), 
		FE_FROWN (0x0040), 
		FE_SMILE (0x0080), 
		FE_CLENCH (0x0100);
		
		
		/**
		 * The 0 default is always overwritten by the constructor, so ToInt never returns it.
		 */
		private  int bit = 0;
		private IEE_FacialExpressionAlgo_t(int a){
		    this.bit = a;
		}
	
		public int ToInt() {
		    return bit;
		}
	}
	
	/**
	 * No explicit codes are given, so ordinal() is the only number: 0 for IEEG_CQ_NO_SIGNAL up to
	 * 4 for IEEG_CQ_GOOD, in declaration order.
	 */
	public static enum IEE_EEG_ContactQuality_t {
		IEEG_CQ_NO_SIGNAL,
		IEEG_CQ_VERY_BAD,
		EEG_CQ_POOR,
		IEEG_CQ_FAIR,
		IEEG_CQ_GOOD
	}
	
	/**
	 * Fourteen single-bit values from 0x0001 to 0x2000 fill the low 14 bits, so OR-ing all of them
	 * gives 0x3FFF.
	 */
	public static enum IEE_MentalCommandAction_t {
		MC_NEUTRAL(0x0001),
		MC_PUSH(0x0002),
		MC_PULL(0x0004),
		MC_LIFT(0x0008),
		MC_DROP(0x0010),
		MC_LEFT(0x0020),
		MC_RIGHT(0x0040),
		MC_ROTATE_LEFT(0x0080),
		MC_ROTATE_RIGHT(0x0100),
		MC_ROTATE_CLOCKWISE(0x0200),
		MC_ROTATE_COUNTER_CLOCKWISE(0x0400),
		MC_ROTATE_FORWARDS(0x0800),
		MC_ROTATE_REVERSE(0x1000),
		MC_DISAPPEAR(0x2000);

		private  int bit = 0;
		private IEE_MentalCommandAction_t(int a){
		    this.bit = a;
		}
	
		public int ToInt() {
		    return bit;
		}
	}
	
	/**
	 * The codes run 0 to 5 in declaration order, so ToInt() equals ordinal() for every channel.
	 */
	public static enum IEE_InputChannels_t {
		IEE_CHAN_CMS(0),
		IEE_CHAN_AF3(1),
		IEE_CHAN_T7(2),
		IEE_CHAN_Pz(3),
		IEE_CHAN_T8(4),
		IEE_CHAN_AF4(5);
		
		private  int bit = 0;
		private IEE_InputChannels_t(int a){
		    this.bit = a;
		}
	
		public int ToInt() {
		    return bit;
		}
	}
	
	/**
	 * The codes 0 to 2 match the declaration order, so ToInt() and ordinal() agree.
	 */
	public static enum IEE_ZennelorSuite_t {
		IEE_FACIALEXPRESSION(0),
		IEE_PERFORMANCEMETRIC(1),
		IEE_MENTALCOMMAND(2); 
		
		private  int bit = 0;
		private IEE_ZennelorSuite_t(int a){
		    this.bit = a;
		}
	
		public int ToInt() {
		    return bit;
		}
	}
	
	/**
	 * With no explicit codes, ordinal() gives 0, 1 and 2 in declaration order.
	 */
	public static enum IEE_SignalStrength_enum{
		NO_SIG, BAD_SIG, GOOD_SIG
	}
	
	public static float  IS_GetTimeFromStart(){
		return GetTimeFromStart(); 
	}
	
	public static int[] IS_GetContactQualityFromAllChannels(){
		return GetsignalQualityData();
	}
	
	/**
	 * channelId goes to the native call unchanged, so any range check is left to the library.
	 */
	public static int IS_GetContactQuality(int channelId){
		return ISGetContactQuality(channelId);
	}
	
	public static int IS_FacialExpressionIsBlink(){
		 return ISFacialExpressionIsBlink();
	}
	
	public static int IS_FacialExpressionIsLeftWink(){
		 return ISFacialExpressionIsLeftWink();
	}
	
	public static int IS_FacialExpressionIsRightWink(){
		 return ISFacialExpressionIsRightWink();
	}
	
	public static int IS_FacialExpressionIsEyesOpen(){
		 return ISFacialExpressionIsEyesOpen();
	}
	
	public static int IS_FacialExpressionIsLookingUp(){
		 return ISFacialExpressionIsLookingUp();
	}
	
	public static int IS_FacialExpressionIsLookingDown(){
		 return ISFacialExpressionIsLookingDown();
	}
	
	/**
	 * The array length and meaning of each element come from the native side only.
	 */
	public static float[] IS_FacialExpressionGetEyelidState() {
		return ISFacialExpressionGetEyelidState();
	}
	
	public static float[] IS_FacialExpressionGetEyeLocation(){
		 return ISFacialExpressionGetEyeLocation();
	}
	
	public static float IS_FacialExpressionGetEyebrowExtent(){
		 return ISFacialExpressionGetEyebrowExtent();
	}
	
	public static float IS_FacialExpressionGetSmileExtent(){
		 return ISFacialExpressionGetSmileExtent();
	}
	
	public static float IS_FacialExpressionGetClenchExtent(){
		 return ISFacialExpressionGetClenchExtent();
	}
	
	public static int IS_FacialExpressionGetUpperFaceAction() {
		 return ISFacialExpressionGetUpperFaceAction();
	}
	
	public static float IS_FacialExpressionGetUpperFaceActionPower(){
		 return ISFacialExpressionGetUpperFaceActionPower();
	}
	
	public static int IS_FacialExpressionGetLowerFaceAction() {
		 return ISFacialExpressionGetLowerFaceAction();
	}
	
	public static float IS_FacialExpressionGetLowerFaceActionPower(){
		 return  ISFacialExpressionGetLowerFaceActionPower();
	}
	
	public static int IS_MentalCommandGetCurrentAction() {
		return ISMentalCommandGetCurrentAction();
	}
	
	public static float IS_MentalCommandGetCurrentActionPower(){
		return ISMentalCommandGetCurrentActionPower();
	}
	
	public static int IS_MentalCommandIsActive(){
		 return ISMentalCommandIsActive();
	}
	
	/**
	 * The int array returned by the native call is handed on unchanged.
	 */
	public static int[] IS_GetBatteryChargeLevel() {
		return ISGetBatteryChargeLevel();
	}
	static
	{
		// This runs once, at class initialization, before any native method can be bound; if the
		// library cannot be found, an UnsatisfiedLinkError escapes initialization and later uses
		// of the class fail.
		System.loadLibrary("bedk");
	}

	/**
	 * The JVM binds these declarations by JNI naming to functions in the library loaded above, and
	 * only the public IS_ wrappers reach them.
	 */
	private static native float GetTimeFromStart();
	private static native int[] GetsignalQualityData();
	private static int[] NoSignalData = new int[6];
	
	private static native int ISGetContactQuality(int channelId);
	//For Facial Expression detection
	private static native int ISFacialExpressionIsBlink();
	private static native int ISFacialExpressionIsLeftWink();
	private static native int ISFacialExpressionIsRightWink();
	private static native int ISFacialExpressionIsEyesOpen();
	private static native int ISFacialExpressionIsLookingUp();
	private static native int ISFacialExpressionIsLookingDown();
	private static native float[] ISFacialExpressionGetEyelidState();
	private static native float[] ISFacialExpressionGetEyeLocation();

	private static native float ISFacialExpressionGetEyebrowExtent();
	private static native float ISFacialExpressionGetSmileExtent();
	private static native float ISFacialExpressionGetClenchExtent();
	private static native int ISFacialExpressionGetUpperFaceAction();
	private static native float ISFacialExpressionGetUpperFaceActionPower();
	private static native int ISFacialExpressionGetLowerFaceAction();
	private static native float ISFacialExpressionGetLowerFaceActionPower();
	private static native int ISMentalCommandGetCurrentAction();
	private static native float ISMentalCommandGetCurrentActionPower();
	private static native int ISMentalCommandIsActive();
	private static native int[] ISGetBatteryChargeLevel();

}
