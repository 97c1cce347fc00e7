package com.pingan.ai.face.entity;

/**
 * Stand-in for the face SDK's detected-frame entity (a face engine, not here). The ESSC SDK only
 * keeps and hands back these frames, so the stand-in carries nothing.
 */
public class PaFaceDetectFrame {
}
