package m1;

import m1.ServiceCallback;

interface VpnServiceAidl {
    int getState();
    void use(String name, int mode);
    void setMode(int mode);
    void register(ServiceCallback cb);
    void unregister(ServiceCallback cb);
}
