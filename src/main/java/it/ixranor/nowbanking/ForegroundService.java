package it.ixranor.nowbanking;

import com.ralsalor.androidgap.WLForegroundService;

public class ForegroundService extends WLForegroundService {
}
