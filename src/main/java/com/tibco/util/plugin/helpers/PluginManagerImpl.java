/*
 * Keeps a registry of named component factories, group member factories and startup component
 * names, which plugins fill in through a per-plugin registrar. A plugin source is either loaded
 * with its own class loader, whose parent is a loader for shared jars, or restored from cache info
 * read by loadCacheInfo. When it is restored, proxies stand in for its components and a dynamic
 * loader can load the real plugin later. While a loaded plugin registers, m_currentCacheInfo
 * records its names so saveCacheInfo can write them out. It is null for class-path plugins, so
 * they are never cached. Cache info only takes effect if loadCacheInfo runs before
 * loadPluginSourceSet.
 */
package com.tibco.util.plugin.helpers;

import com.tibco.util.plugin.ComponentFactory;
import com.tibco.util.plugin.ComponentRegistrar;
import com.tibco.util.plugin.ComponentSource;
import com.tibco.util.plugin.GroupMemberComponentFactory;
import com.tibco.util.plugin.LoadProgressListener;
import com.tibco.util.plugin.Plugin;
import com.tibco.util.plugin.PluginException;
import com.tibco.util.plugin.PluginManager;
import com.tibco.util.plugin.PluginSourceFormat;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Top level implementation of the PluginManager service.
 */
class PluginManagerImpl implements ComponentSource, PluginManager, ComponentFactory
{
   /**
    * Create a plugin manager instance using the current class loader (the one used to
    * load the class).
    */
   public PluginManagerImpl() {
      // The shared loader is the parent of every per-plugin loader, so jars found through
      // addSharedJarFolder are visible to all plugins.
      m_sharedClassLoader = new SharedJarClassLoader(getClass().getClassLoader());
      // The manager registers itself, so getComponent with the PluginManager interface name
      // returns this instance, and no plugin can register that name.
      m_componentFactories.put(PluginManager.class.getName(), this);
   }

   /**
    * Creates a plugin manager instance using the specified parent classloader.
    */
   public PluginManagerImpl(ClassLoader classLoader) {
      m_sharedClassLoader = new SharedJarClassLoader(classLoader);
      m_componentFactories.put(PluginManager.class.getName(), this);
   }

   /*** Implement ComponentFactory ***/
   public Object getInstance(ComponentSource context) {
      return this;
   }

   /*** implement ComponentSource ***/
   public ComponentSource getComponentSource() {
      return this;
   }


   /*** implement PluginManager ***/
   public void addClassPathPlugin(Plugin plugin, PluginSourceFormat pluginSource) throws PluginException {
      // Set current cache info to null to turn off caching of info from these plugins
      PerFileCacheInfo cacheInfo = m_currentCacheInfo;
      m_currentCacheInfo = null;

      // Class-path plugins use the manager's own class loader and have no load step, so their
      // paths are never added to m_loadedPaths.
      RegistrarImpl registrar = new RegistrarImpl(this, getClass().getClassLoader(), pluginSource);
      plugin.registerComponents(registrar);
      // After this the registrar throws IllegalStateException on any further registration, even if
      // the plugin kept a reference to it.
      registrar.registrationDone();

      // Puts back the cache info that was active before the call, so any recording in progress
      // resumes.
      m_currentCacheInfo = cacheInfo;
   }

   public void addSharedJarFolder(File folder) {
      // The folder must already be a directory; otherwise the shared loader throws
      // IllegalArgumentException.
      m_sharedClassLoader.addSharedSearchFolder(folder);
   }

   public void activateSingletons() throws PluginException {
      // A copy is walked, since a cached proxy's reload queues its plugin's names again; those
      // are dropped afterwards.
      List keys = new ArrayList(m_startupSingletons);
      // If a getComponent call throws, these names are already out of the set, so a later call
      // does not retry them. Names queued during the walk that are not in the copy stay for the
      // next call.
      m_startupSingletons.removeAll(keys);
      Iterator iter = keys.iterator();
      while (iter.hasNext()) {
         String key = (String) iter.next();
         // Each startup component is created through its factory, and the instance is discarded
         // here.
         getComponent(key);
      }
      m_startupSingletons.removeAll(keys);
   }

   public synchronized void loadCacheInfo(InputStream instream) throws IOException {
      // Cache info may be read only once per manager. A failed read leaves the flag false, so the
      // read can be retried.
      if (m_cacheInfoLoaded) {
         throw new IllegalStateException("Cached info already loaded");
      }

      ObjectInputStream objstream = new ObjectInputStream(instream);
      try {
         // The stream must hold one serialized List of PerFileCacheInfo, as saveCacheInfo writes
         // it; any other element type ends in ClassCastException.
         List infos = (List) objstream.readObject();
         Iterator iter = infos.iterator();
         while (iter.hasNext()) {
            PerFileCacheInfo info = (PerFileCacheInfo) iter.next();
            String uniquePath = info.getUniquePath();

            // Entries wait here until loadPluginSourceSet meets a source with the same unique
            // path; a later entry with the same path replaces an earlier one.
            m_pendingCacheInfo.put(uniquePath, info);
         }
      }
      catch (ClassNotFoundException ex) {
         ex.printStackTrace();
         // A missing class during deserialization is rethrown unchecked, so callers only declare
         // IOException.
         throw new RuntimeException("Class not found error:" + ex.getMessage());
      }

      m_cacheInfoLoaded = true;
   }

   public synchronized void saveCacheInfo(OutputStream stream) throws IOException {
      ObjectOutputStream objstream = new ObjectOutputStream(stream);
      // Writes a snapshot of the cache info for every plugin loaded or restored so far. Pending
      // entries never matched to a source are not written.
      objstream.writeObject(new ArrayList(m_cacheInfos.values()));
   }

   /**
    * Sources are handled in two passes: every cached, unchanged source is restored first, then the
    * rest are loaded in their original order. Example: a cached time of 1000 with a source time of
    * 1000 restores from cache, while a source time of 1200 loads the plugin again.
    */
   public void loadPluginSourceSet(Iterator sourceIter, LoadProgressListener progressListener) throws IOException, PluginException {
      List pluginsToLoad = new ArrayList();

      while (sourceIter.hasNext()) {
         PluginSourceFormat src = (PluginSourceFormat) sourceIter.next();
         String path = src.getUniquePath();

         PerFileCacheInfo cacheInfo = (PerFileCacheInfo) m_pendingCacheInfo.get(path);
         if (cacheInfo == null) {
            // not in the cache
            pluginsToLoad.add(src);
         }
         else {
            // The entry is removed whether or not it is used. A second source with the same path
            // therefore finds no cache entry and goes to loadPlugin, which skips it if the path is
            // already loaded.
            m_pendingCacheInfo.remove(path);
            // reload if the modification time changed
            if (cacheInfo.getModTime() != src.lastModified()) {
               pluginsToLoad.add(src);
            }
            else {
               // The dynamic loader needs the source to reload the plugin later.
               cacheInfo.setPluginSource(src);
               restoreFromCache(cacheInfo);
            }
         }
      }

      if (pluginsToLoad.size() > 0) {
         Iterator fileIter = pluginsToLoad.iterator();
         int i = 0;
         int total = pluginsToLoad.size();
         while (fileIter.hasNext()) {
            PluginSourceFormat src = (PluginSourceFormat) fileIter.next();
            loadPlugin(src);
            i += 1;

            // Only plugins actually loaded are reported, counting from 1 to total. Example: 5
            // sources of which 2 are cached give the calls (1,3), (2,3) and (3,3).
            if (progressListener != null)
               progressListener.finishedLoadingPlugin(i, total);
         }
      }
   }

   /**
    * Synchronizes on the manager, the same monitor the registrar and dynamic loader lock, so
    * registrations from two plugins never interleave.
    */
   private synchronized void loadPlugin(PluginSourceFormat pluginSource) throws PluginException, IOException {
      String uniquePath = pluginSource.getUniquePath();
      // A path already loaded is skipped silently. A plugin restored from cache is not in this
      // set, which lets its dynamic loader load it.
      if (m_loadedPaths.contains(uniquePath))
         return;

      // Saved so the finally block restores the cache info of any registration this load runs
      // inside.
      PerFileCacheInfo origCacheInfo = m_currentCacheInfo;
      try {
         // Set current cache info to null to turn off caching of info from these plugins
         m_currentCacheInfo = null;

         // Each plugin gets a fresh loader whose parent is the shared jar loader, so plugin
         // classes stay apart while shared jars are common to all.
         InputStreamAndJarClassLoader loader = new InputStreamAndJarClassLoader(m_sharedClassLoader);
         Plugin plugin = null;

         try {
            plugin = pluginSource.loadSource(loader);
            // Once the source loads, any cache info for this path is stale and is dropped; if
            // loading fails, the old entry stays.
            m_cacheInfos.remove(uniquePath);
         }
         catch (ClassNotFoundException ex) {
            throw new PluginException(PluginException.CLASS_NOT_FOUND, uniquePath);
         }
         catch (InstantiationException ex) {
            throw new PluginException(PluginException.INTERFACE_OR_ABSTRACT_CLASS, uniquePath);
         }
         catch (IllegalAccessException ex) {
            throw new PluginException(PluginException.MAIN_CLASS_ACCESS_DENIED, uniquePath);
         }

         // The display name is taken in the default locale at load time, so the cache holds that
         // locale's name.
         String name = plugin.getInternalName();
         long ver = plugin.getVersionNumber();
         String desc = plugin.getDisplayName(Locale.getDefault());
         long modTime = pluginSource.lastModified();
         // A new cache info becomes current, so every name the plugin registers is recorded
         // against this path.
         m_currentCacheInfo = new PerFileCacheInfo(uniquePath, modTime, name, ver, desc);
         m_currentCacheInfo.setPluginSource(pluginSource);

         RegistrarImpl registrar = new RegistrarImpl(this, loader, pluginSource);
         plugin.registerComponents(registrar);
         registrar.registrationDone();

         // This must be done after loading each plugin is complete.
         m_cacheInfos.put(uniquePath, m_currentCacheInfo);
         // If registration throws, neither the cache info nor the path is recorded, so a later
         // call with this source is not skipped.
         m_loadedPaths.add(uniquePath);
      }
      finally {
         // Runs on success and failure alike, so a failed load never leaves its own cache info
         // current.
         m_currentCacheInfo = origCacheInfo;
      }
   }

   public List getGroupMemberFactories(String groupName) throws PluginException {
      // An unknown group yields the shared immutable empty list. Otherwise the caller gets a copy
      // taken under the lock, which later registrations do not change.
      List factories = Collections.EMPTY_LIST;
      synchronized(this) {
         List groupFactories = (List) m_groupMemberFactories.get(groupName);
         if (groupFactories != null) {
            factories = new ArrayList(groupFactories);
         }
      }

      return factories;
   }

   public List newGroupMembers(String groupName) throws PluginException {
      List factories = getGroupMemberFactories(groupName);
      List retList = Collections.EMPTY_LIST;

      if (factories.size() > 0) {
         retList = new ArrayList(factories.size());
         Iterator factIter = factories.iterator();
         while (factIter.hasNext()) {
            ComponentFactory factory = (ComponentFactory) factIter.next();
            // Instances are created outside the manager lock, in the order of the copied list, and
            // each factory receives the manager as its component source.
            retList.add(factory.getInstance(this));
         }
      }

      return retList;
   }

   public ComponentFactory getComponentFactory(String componentName) throws PluginException {
      ComponentFactory factory = null;
      synchronized(this) {
         factory = (ComponentFactory) m_componentFactories.get(componentName);
      }

      // Unknown names throw rather than return null.
      if (factory == null) {
         throw new PluginException(PluginException.UNKNOWN_COMPONENT, componentName);
      }

      return factory;
   }

   public Object getComponent(String componentName) throws PluginException {
      // getInstance runs outside the lock, so a factory may itself look up other components.
      return getComponentFactory(componentName).getInstance(this);
   }

   /**
    * One registrar serves one plugin's registerComponents call. It writes straight into the
    * manager's maps and, when caching is on, into the current cache info.
    */
   private class RegistrarImpl implements ComponentRegistrar
   {
      public RegistrarImpl(Object owner, ClassLoader pluginClassLoader, PluginSourceFormat pluginSource) {
         m_owner = owner;
         m_pluginClassLoader = pluginClassLoader;
         m_pluginSource = pluginSource;
      }

      public void registrationDone() {
         m_registrationCompleted = true;
      }

      public ClassLoader getPluginClassLoader() {
         return m_pluginClassLoader;
      }

      /**
       * Returns null when the registrar has no plugin source.
       */
      public InputStream getLoadContextStream(String nameKey) {
         InputStream stream = null;
         if (m_pluginSource != null)
            stream = m_pluginSource.getLoadContextStream(nameKey);
         return stream;
      }

      public String getUniquePath() {
         String uniquePath = null;
         if (m_pluginSource != null)
            uniquePath = m_pluginSource.getUniquePath();
         return uniquePath;
      }

      public void registerComponent(String componentName, ComponentFactory factory) throws PluginException {
         checkNotCompleted();

         // m_owner is the manager, so this lock is the same one the manager's synchronized methods
         // hold.
         synchronized (m_owner) {
            // The name is recorded in the cache info before the duplicate check, so it is recorded
            // even when that check throws.
            if (m_currentCacheInfo != null) {
               m_currentCacheInfo.addComponentName(componentName);
            }
            // The first registration of a name wins; a later one gets
            // COMPONENT_NAME_ALREADY_REGISTERED.
            ComponentFactory test = (ComponentFactory) m_componentFactories.get(componentName);
            if (test != null) {
               throw new PluginException(PluginException.COMPONENT_NAME_ALREADY_REGISTERED, componentName);
            }
            m_componentFactories.put(componentName, factory);
         }
      }

      public void registerGroupMember(String groupName, String componentName, Map properties) throws PluginException {
         checkNotCompleted();

         synchronized (m_owner) {
            if (m_currentCacheInfo != null) {
               // When caching, a group member must name a component that the current cache info
               // already holds. Class-path plugins skip this check.
               if (!m_currentCacheInfo.pluginContainsComponent(componentName)) {
                  throw new PluginException(PluginException.UNKNOWN_COMPONENT, componentName);
               }
            }
            // The properties are copied, so later changes to the caller's map do not reach the
            // factory; a null map throws NullPointerException.
            HashMap props = new HashMap(properties);
            GroupMemberComponentFactoryImpl factory = new GroupMemberComponentFactoryImpl(componentName, props);
            if (m_currentCacheInfo != null) {
               m_currentCacheInfo.addGroupMember(groupName, factory);
            }

            // The same factory object goes into both the cache info and the manager's group map.
            PerFileCacheInfo.addGroupMember(m_groupMemberFactories, groupName, factory);
         }
      }

      public void registerStartupComponent(String componentName) throws PluginException {
         checkNotCompleted();

         synchronized (m_owner) {
            if (m_currentCacheInfo != null) {
               m_currentCacheInfo.addStartupSingleton(componentName);
            }
            // The component must already be registered, by this plugin, an earlier one or the
            // manager itself. As in registerComponent, the name reaches the cache info before this
            // check.
            if (!m_componentFactories.containsKey(componentName)) {
               throw new PluginException(PluginException.UNKNOWN_COMPONENT, componentName);
            }
            // Queued names are created by activateSingletons.
            m_startupSingletons.add(componentName);
         }
      }

      public ComponentSource getComponentSource() {
         return PluginManagerImpl.this;
      }

      private void checkNotCompleted() {
         if (m_registrationCompleted) {
            throw new IllegalStateException("Attempt to register components after registration has been completed.");
         }
      }

      private boolean m_registrationCompleted = false;
      private Object m_owner = null;
      private ClassLoader m_pluginClassLoader = null;
      private PluginSourceFormat m_pluginSource = null;
   }

   /**
    * One instance is made per plugin restored from cache and is shared by the proxies for all of
    * that plugin's components.
    */
   private class DynamicLoaderImpl implements DynamicLoader
   {
      public DynamicLoaderImpl(PerFileCacheInfo cacheInfo) {
         m_cacheInfo = cacheInfo;
      }

      /**
       * Holds the manager lock throughout, including the load, so no other locked registration or
       * lookup sees a half-reloaded plugin.
       */
      public void reload() throws PluginException {
        synchronized (PluginManagerImpl.this) {
         // A plugin is reloaded once; later calls through its proxies find the real factories.
         if (m_reloaded) return;
         // The proxies for the plugin's names are removed first; otherwise the real plugin's
         // registrations would fail as duplicates.
         Iterator iter = m_cacheInfo.iterateComponentNames();
         while (iter.hasNext()) {
            String name = (String) iter.next();
            m_componentFactories.remove(name);
         }

         // Each cached group member is removed from the manager's group list by component name,
         // first match only. Example: a list [x, y], where x came from this plugin's cache,
         // becomes [y], and the load then registers x again.
         iter = m_cacheInfo.getCachedGroupInfo().entrySet().iterator();
         while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            String groupName = (String) entry.getKey();
            List factories = (List) entry.getValue();
            List allFactories = (List) m_groupMemberFactories.get(groupName);
            Iterator iter2 = factories.iterator();
            while (iter2.hasNext()) {
               GroupMemberComponentFactory factory = (GroupMemberComponentFactory) iter2.next();
               Iterator allIter = allFactories.iterator();
               while (allIter.hasNext()) {
                  GroupMemberComponentFactory currFactory = (GroupMemberComponentFactory) allIter.next();
                  if (currFactory.getComponentName().equals(factory.getComponentName())) {
                     allIter.remove();
                     break;
                  }
               }
            }
         }

         PluginSourceFormat src = m_cacheInfo.getPluginSource();
         if (src == null) {
            // A cached entry with no source cannot be reloaded, and the error carries no path.
            throw new PluginException(PluginException.UNKNOWN_COMPONENT);
         }
         else {
            try {
               loadPlugin(src);
               // The plugin is marked reloaded only after success. After a failure the proxies are
               // already gone, and a later call tries the load again.
               m_reloaded = true;
            }
            catch (PluginException ex) {
               // Any plugin error during the reload is reported as FAILURE_OPENING_JAR with the
               // source path, and the original code is not kept.
               throw new PluginException(PluginException.FAILURE_OPENING_JAR, src.getUniquePath());
            }
            catch (IOException ex) {
               // A source that cannot be read is reported too, as a failure to open it.
               throw new PluginException(PluginException.FAILURE_OPENING_JAR, src.getUniquePath(), ex);
            }
         }
        }
      }

      /**
       * Reads the map without the lock. After a successful reload it returns the real factory, or
       * null if the plugin no longer registers that name.
       */
      public ComponentFactory getComponentFactory(String componentName) {
         return (ComponentFactory) m_componentFactories.get(componentName);
      }

      public ComponentSource getComponentSource() {
         return PluginManagerImpl.this;
      }

      private PerFileCacheInfo m_cacheInfo;
      private boolean m_reloaded = false;
   }

   /**
    * Registers a cached plugin without loading its code: a proxy per component name, its cached
    * group members and its startup names.
    */
   private void restoreFromCache(PerFileCacheInfo cacheInfo) {
      DynamicLoaderImpl dynLoader = new DynamicLoaderImpl(cacheInfo);
      m_dynamicLoaders.put(cacheInfo.getUniquePath(), dynLoader);

      Iterator iter = cacheInfo.iterateComponentNames();
      while (iter.hasNext()) {
         String name = (String) iter.next();
         ComponentFactoryProxy proxy = new ComponentFactoryProxy(name, dynLoader);
         // put replaces any factory already registered under this name, without the duplicate
         // check that registerComponent makes.
         m_componentFactories.put(name, proxy);
      }

      iter = cacheInfo.getCachedGroupInfo().entrySet().iterator();
      while (iter.hasNext()) {
         Map.Entry entry = (Map.Entry) iter.next();
         String groupName = (String) entry.getKey();
         List factories = (List) entry.getValue();
         // Creates the group list if it is absent, which reload relies on when it looks the list
         // up again.
         List allFactories = PerFileCacheInfo.ensureGroupMemberList(m_groupMemberFactories, groupName);
         allFactories.addAll(factories);
      }

      // Cached startup names are queued again, so activateSingletons creates them through the
      // proxies.
      iter = cacheInfo.iterateStartupSingletons();
      while (iter.hasNext()) {
         String name = (String) iter.next();
         m_startupSingletons.add(name);
      }

      // Recorded so saveCacheInfo writes restored plugins as well as loaded ones.
      m_cacheInfos.put(cacheInfo.getUniquePath(), cacheInfo);
   }

   //--------------------- Fields --------------
   private Map m_componentFactories = new HashMap();
   /**
    * Maps a group name to its list of member factories from loaded and restored plugins. The map
    * above it maps each component name to its real factory or cache proxy.
    */
   private Map m_groupMemberFactories = new HashMap();


   private SharedJarClassLoader m_sharedClassLoader;

   /**
    * Null unless a plugin loaded by loadPlugin is registering.
    */
   private PerFileCacheInfo m_currentCacheInfo;
   private Set m_startupSingletons = new HashSet();
   /**
    * Cache entries read by loadCacheInfo and not yet matched to a source, keyed by unique path.
    */
   private Map m_pendingCacheInfo = new HashMap();
   /**
    * Maps each unique path to the cache info of its loaded or restored plugin; saveCacheInfo
    * writes these values.
    */
   private Map m_cacheInfos = new HashMap();
   /**
    * Paths whose plugin code actually loaded, whether from a source set or by a reload.
    */
   private Set m_loadedPaths = new HashSet();
   private Map m_dynamicLoaders = new HashMap();
   private boolean m_cacheInfoLoaded = false;
}
