/*
 * Declares a Thread subclass that adds nothing to Thread.
 */
package com.dorrobex.audioplayer;

public class DownloadThread extends Thread {
}
