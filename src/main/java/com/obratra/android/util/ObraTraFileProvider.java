package com.obratra.android.util;

import provider.BaseFileProvider;

public class ObraTraFileProvider extends BaseFileProvider {
}
