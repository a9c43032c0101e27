/*
 * Supplies MobileManager objects to a Dagger 1 object graph and fills the @Inject fields of
 * existing ones. The linker first calls attach, which looks up one binding per injected field by
 * its key. getDependencies then reports those bindings so the graph can link them. Only after that
 * may get or injectMembers run, since both read every binding field. get builds a manager with its
 * public constructor and hands it to injectMembers, which copies one value from each binding into
 * the matching package-private field.
 */
package com.ge.predix.mobile.core;

import com.ge.predix.mobile.platform.CookieStorage;
import com.ge.predix.mobile.serviceFoundation.ServiceRouter;
import com.ge.predix.mobile.util.ConfigurationFileManager;
import com.ge.predix.mobile.util.SecureStorageRequirements;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<MobileManager>} implementation which satisfies dependencies using the default
 * constructor and field injections.
 */
public final class MobileManager$$InjectAdapter extends Binding<MobileManager> implements Provider<MobileManager>, MembersInjector<MobileManager> {
    private Binding<ReachabilityManager> networkReachabilityManager;
    private Binding<ConfigurationPreferences> configurationPreferences;
    private Binding<Platform> platform;
    private Binding<ServiceRouter> serviceRouter;
    /**
     * Resolved only under the exact key java.util.Set<java.lang.Class>, so the graph has to
     * provide a set of classes under that key.
     */
    private Binding<Set<Class>> coreServicesList;
    private Binding<PredixConnectionManager> predixConnectionManager;
    private Binding<SecureStorageRequirements> secureStorageRequirements;
    private Binding<PredixLocalNotificationManager> localNotificationManager;
    private Binding<CookieStorage> cookieStorage;
    private Binding<SecureStorage> secureStorage;
    private Binding<MemoryUsageCheckManager> memoryManager;
    private Binding<ConfigurationFileManager> internalConfigCache;
    /**
     * The keys for the two nested action interfaces in attach use the binary names with a $
     * separator.
     */
    private Binding<MobileManager.OnValueChangeAction> onValueChangeAction;
    private Binding<MobileManager.OnWipeDeviceDataAction> onWipeDeviceDataAction;

    public MobileManager$$InjectAdapter() {
        super(
              "com.ge.predix.mobile.core.MobileManager",
              "members/com.ge.predix.mobile.core.MobileManager",
              true,
              MobileManager.class);
    }

    /**
     * Each request passes MobileManager.class as the requester and this adapter's class loader.
     * The returned bindings may not be linked yet, which is why their values are read only later,
     * in injectMembers.
     */
    @Override public void attach(Linker linker) {
        networkReachabilityManager = (Binding<ReachabilityManager>) linker.requestBinding("com.ge.predix.mobile.core.ReachabilityManager", MobileManager.class, getClass().getClassLoader());
        configurationPreferences = (Binding<ConfigurationPreferences>) linker.requestBinding("com.ge.predix.mobile.core.ConfigurationPreferences", MobileManager.class, getClass().getClassLoader());
        platform = (Binding<Platform>) linker.requestBinding("com.ge.predix.mobile.core.Platform", MobileManager.class, getClass().getClassLoader());
        serviceRouter = (Binding<ServiceRouter>) linker.requestBinding("com.ge.predix.mobile.serviceFoundation.ServiceRouter", MobileManager.class, getClass().getClassLoader());
        coreServicesList = (Binding<Set<Class>>) linker.requestBinding("java.util.Set<java.lang.Class>", MobileManager.class, getClass().getClassLoader());
        predixConnectionManager = (Binding<PredixConnectionManager>) linker.requestBinding("com.ge.predix.mobile.core.PredixConnectionManager", MobileManager.class, getClass().getClassLoader());
        secureStorageRequirements = (Binding<SecureStorageRequirements>) linker.requestBinding("com.ge.predix.mobile.util.SecureStorageRequirements", MobileManager.class, getClass().getClassLoader());
        localNotificationManager = (Binding<PredixLocalNotificationManager>) linker.requestBinding("com.ge.predix.mobile.core.PredixLocalNotificationManager", MobileManager.class, getClass().getClassLoader());
        cookieStorage = (Binding<CookieStorage>) linker.requestBinding("com.ge.predix.mobile.platform.CookieStorage", MobileManager.class, getClass().getClassLoader());
        secureStorage = (Binding<SecureStorage>) linker.requestBinding("com.ge.predix.mobile.core.SecureStorage", MobileManager.class, getClass().getClassLoader());
        memoryManager = (Binding<MemoryUsageCheckManager>) linker.requestBinding("com.ge.predix.mobile.core.MemoryUsageCheckManager", MobileManager.class, getClass().getClassLoader());
        internalConfigCache = (Binding<ConfigurationFileManager>) linker.requestBinding("com.ge.predix.mobile.util.ConfigurationFileManager", MobileManager.class, getClass().getClassLoader());
        onValueChangeAction = (Binding<MobileManager.OnValueChangeAction>) linker.requestBinding("com.ge.predix.mobile.core.MobileManager$OnValueChangeAction", MobileManager.class, getClass().getClassLoader());
        onWipeDeviceDataAction = (Binding<MobileManager.OnWipeDeviceDataAction>) linker.requestBinding("com.ge.predix.mobile.core.MobileManager$OnWipeDeviceDataAction", MobileManager.class, getClass().getClassLoader());
    }

    /**
     * getBindings stays empty because the constructor used by get takes no arguments. Every
     * binding is a field dependency, so all fourteen go into injectMembersBindings.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(networkReachabilityManager);
        injectMembersBindings.add(configurationPreferences);
        injectMembersBindings.add(platform);
        injectMembersBindings.add(serviceRouter);
        injectMembersBindings.add(coreServicesList);
        injectMembersBindings.add(predixConnectionManager);
        injectMembersBindings.add(secureStorageRequirements);
        injectMembersBindings.add(localNotificationManager);
        injectMembersBindings.add(cookieStorage);
        injectMembersBindings.add(secureStorage);
        injectMembersBindings.add(memoryManager);
        injectMembersBindings.add(internalConfigCache);
        injectMembersBindings.add(onValueChangeAction);
        injectMembersBindings.add(onWipeDeviceDataAction);
    }

    /**
     * The public no-argument constructor also creates a new DaggerGraphManager, so each call
     * yields a manager holding its own graph manager before its fields are filled.
     */
    @Override
    public MobileManager get() {
        MobileManager result = new MobileManager();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(MobileManager object) {
        object.networkReachabilityManager = networkReachabilityManager.get();
        object.configurationPreferences = configurationPreferences.get();
        object.platform = platform.get();
        object.serviceRouter = serviceRouter.get();
        object.coreServicesList = coreServicesList.get();
        object.predixConnectionManager = predixConnectionManager.get();
        object.secureStorageRequirements = secureStorageRequirements.get();
        object.localNotificationManager = localNotificationManager.get();
        object.cookieStorage = cookieStorage.get();
        object.secureStorage = secureStorage.get();
        object.memoryManager = memoryManager.get();
        object.internalConfigCache = internalConfigCache.get();
        object.onValueChangeAction = onValueChangeAction.get();
        object.onWipeDeviceDataAction = onWipeDeviceDataAction.get();
    }
}
