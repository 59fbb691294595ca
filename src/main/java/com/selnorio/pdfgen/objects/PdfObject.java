package com.selnorio.pdfgen.objects;

/**
 * Base of the PDF objects that are kept in memory before they are written.
 */
public class PdfObject extends PDFConstants
{
}
