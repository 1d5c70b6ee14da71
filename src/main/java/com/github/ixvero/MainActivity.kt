package com.github.ixvero

import androidx.appcompat.app.AppCompatActivity

/**
 * The app's only activity: a NavHostFragment on the navigation graph, which starts at the main
 * tabs.
 */
class MainActivity : AppCompatActivity(R.layout.activity_main)
