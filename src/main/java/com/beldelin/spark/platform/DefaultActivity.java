package com.beldelin.spark.platform;

import com.beldelin.spark.SparkActivity;

/** The SparkActivity that the platform activities build on. */
public class DefaultActivity extends SparkActivity {
}
