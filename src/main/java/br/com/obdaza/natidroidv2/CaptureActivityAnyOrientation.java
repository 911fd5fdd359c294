/*
 * Declares a scanner activity that inherits everything from the library's CaptureActivity
 * unchanged.
 */
package br.com.obdaza.natidroidv2;

import com.journeyapps.barcodescanner.CaptureActivity;

public class CaptureActivityAnyOrientation extends CaptureActivity {}
