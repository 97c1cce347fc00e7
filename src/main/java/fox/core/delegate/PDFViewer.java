/*
 * Declares a contract that opens a PDF at a file path and reports the outcome through a callback.
 */
package fox.core.delegate;

import fox.core.ICallback;

/**
 * PDF viewer
 */
public interface PDFViewer {
    void openPDF(String filePath, ICallback callback);
}
