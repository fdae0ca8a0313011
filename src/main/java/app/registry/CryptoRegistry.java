package app.registry;

import pool.ExecutorPool;

import shared.RegistryHolder;

import tasks.TaskAdapter;

import util.ProviderRegistry;

import entries.RegistryEntry;

public abstract class CryptoRegistry {
    public static volatile RegistryEntry instance;

    // Registers with the shared holder when the class is loaded.
    static {
        RegistryHolder.instance.registry.register(ProviderRegistry.current(), new TaskAdapter(7, new ExecutorPool(4)));
    }
}
