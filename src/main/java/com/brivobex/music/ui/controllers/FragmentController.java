package com.brivobex.music.ui.controllers;

/**
 * The screen controller that MainActivity holds and PM.fm() hands out.
 */
public class FragmentController {
}
