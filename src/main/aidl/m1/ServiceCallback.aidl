package m1;

interface ServiceCallback {
    void onStateChanged(int state, String msg);
}
