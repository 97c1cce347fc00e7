package hc.mhis.paic.com.essclibrary.listener;

/**
 * Stand-in for the ESSC SDK's face check listener. The face engine is not here, so the face
 * screen has no result to report and the listener no member.
 */
public interface PingAnFaceLitener {
}
