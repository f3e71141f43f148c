/*
 * Keeps one node of an editable tree of game-object assets, each mirroring a live GameObject that
 * is allocated in the constructor and kept in step for name, transform, active flag and
 * components. Name, transform and active flag, when not set on the node, fall back to an extend
 * asset; instanced nodes are copies of an extend's subtree, built by createExtendHierarchy and
 * removed by deleteExtendHierarchy. Each ComponentAsset is paired through componentsMap with the
 * engine component it allocated, and addComponent and removeComponent keep that map, the asset
 * list and the GameObject agreeing. init fills a freshly built node from a GameObjectIO. Bounding
 * volumes come from the GameObject's boundable components, optionally merged with those of child
 * nodes.
 */
package ixledex.assetrepo.gameobject;

import ixledex.assetrepo.AssetRepository;
import ixledex.assetrepo.ModelInRepo;
import ixledex.assetrepo.asset.IAsset;
import ixledex.assetrepo.io.ComponentAssetIO;
import ixledex.assetrepo.io.GameObjectIO;

import com.ixledex.gamekit.GameObject;
import com.ixledex.gamekit.annotation.SerializableField;
import com.ixledex.gamekit.component.IComponent;
import com.ixledex.gamekit.component.ModelComponent;
import com.ixledex.gamekit.component.RenderableComponent;
import com.ixledex.gamekit.component.ScriptComponent;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Transform;
import com.ixledex.model.ModelInstance;
import com.ixledex.util.Array;
import com.ixledex.util.IMutableTree;
import com.ixledex.util.Reflection;
import com.ixledex.util.Trees;
import com.ixledex.visibility.IBoundable;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.OrientedVolume;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.Volumes;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;

/**
 * 游戏对象asset
 */
public final class GameObjectAsset implements IAsset, IHash, IMutableTree<GameObjectAsset>, Comparable<GameObjectAsset>, IBoundable {

    /**
     * id(path分隔符)
     */
    private static final char SLASH = '/';

    /**
     * id
     */
    private String id;
    /**
     * 是否激活
     */
    private Boolean active;
    /**
     * 子游戏对象容器
     */
    private final Array<GameObjectAsset> childs;
    /**
     * 子游戏对象
     */
    private GameObjectAsset[] childsArray;
    /**
     * 组件容器
     */
    private final Array<ComponentAsset> components;
    /**
     * 组件映射表
     */
    private final HashMap<ComponentAsset, IComponent> componentsMap;
    /**
     * 游戏对象
     */
    private GameObject gameObject;
    /**
     * 父游戏对象asset
     */
    private GameObjectAsset parent;
    /**
     * 名称
     */
    private String name;
    /**
     * 哈希值
     */
    private int hash;

    /**
     * 变换
     */
    private Transform transform;

    /**
     * 扩展对象
     */
    private GameObjectAsset extend;

    /**
     * 是否是实例化扩展对象
     */
    private boolean instanced;

    /**
     * 构造器
     */
    private GameObjectAsset(GameObjectAsset extend) {
        // -1 means no hash has been assigned yet; setHash accepts a value only while this marker
        // is still in place.
        hash = -1;
        this.extend = extend;
        // A node built with an extend is an instanced copy, and setExtend refuses to change the
        // extend of such a node.
        this.instanced = extend != null;
        childs = new Array<>();
        components = new Array<>();
        componentsMap = new HashMap<>();

        // The GameObject exists from construction on, so setName, setActive and setTransform can
        // be called at once; alloc throws if called again before free().
        alloc();
    }

    /**
     * 构造器
     */
    public GameObjectAsset() {
        this(null);
    }

    /**
     * 获取哈希值
     */
    @Override
    public int getHash() {
        return hash;
    }

    /**
     * 设置哈希值
     */
    @Override
    public void setHash(int hash) {
        // Assignment happens only once: for example, setHash(7) followed by setHash(8) throws.
        if (this.hash != -1) {
            throw new IllegalStateException();
        }
        this.hash = hash;
    }

    /**
     * 获取字符串
     */
    @Override
    public String toString() {
        return getName();
    }

    /**
     * 比较当前对象
     */
    @Override
    public int compareTo(GameObjectAsset another) {
        // Nodes are ordered by path ID first, then by assigned hash, then by Object identity hash,
        // which breaks ties between distinct nodes with equal path and hash.
        int result = getID().compareTo(another.getID());
        if (result != 0) {
            return result;
        }
        result = MathFunc.compare(getHash(), another.getHash());
        if (result != 0) {
            return result;
        }
        result = MathFunc.compare(hashCode(), another.hashCode());
        return result;
    }

    /**
     * 获取名称
     */
    public final String getName() {
        String name = this.name;
        // The fallback reads extend.name directly, so it goes up one level only and never follows
        // the extend's own extend.
        if (name == null && extend != null) {
            //获取扩展对象名称
            name = extend.name;
        }
        return name;
    }

    /**
     * 设置名称
     */
    public final void setName(String name) {
        this.name = name;
        id = null;
        // Requires an allocated GameObject, because the new name is pushed to it immediately.
        gameObject.setName(name);
    }

    @Override
    public final String getID() {
        // Walks from this node up to the root, prepending each name and adding a leading slash
        // unless the name already starts with one; root "level" with child "box" gives
        // "/level/box", and root "/a" with child "b" gives "/a/b". Every name on the path must be
        // non-null and non-empty because charAt(0) is read.
        StringBuilder sb = new StringBuilder();
        GameObjectAsset object = this;
        do {
            String name = object.getName();
            if (sb.length() == 0) {
                sb.append(name);
            } else {
                sb.insert(0, name);
            }
            if (name.charAt(0) != SLASH) {
                sb.insert(0, SLASH);
            }
            object = object.getParent();
        } while (object != null);

        // The result is stored in id, but each call rebuilds it from the current names and
        // parents.
        id = sb.toString();
        return id;
    }

    @Override
    public String getRelDir() {
        return AssetRepository.getRelDirFromId(getID());
    }

    /**
     * 获取游戏对象
     */
    public final GameObject get() {
        return gameObject;
    }

    /**
     * 获取子节点数目
     */
    @Override
    public int getNumChilds() {
        return childs.size();
    }

    /**
     * 获取子节点
     */
    @Override
    public GameObjectAsset getChild(int index) {
        return childs.get(index);
    }

    /**
     * 分配游戏对象及其组件
     */
    public final void alloc() {
        // Only one live GameObject per node: free() must run before another alloc.
        if (gameObject != null) {
            throw new IllegalStateException();
        }
        GameObject g = new GameObject();
        // The effective values are copied, including those inherited from the extend.
        g.setName(getName());
        syncTransform(g);
        g.setNodeActive(isActive());
        for (ComponentAsset asset : getComponents()) {
            // Each component asset allocates a fresh engine component, recorded in componentsMap
            // so getComponent(ComponentAsset) can find it later.
            IComponent c = asset.alloc();
            componentsMap.put(asset, c);
            // Components go onto g directly rather than through onComponentAdd, because gameObject
            // is still null until the assignment below.
            g.addComponent(c);
        }

        gameObject = g;
    }

    /**
     * 同步变换到游戏对象
     */
    private void syncTransform(GameObject g) {
        // A fresh Transform is handed over so the GameObject never holds the asset's own transform
        // object; getTransform leaves identity in it when nothing is set.
        Transform tra = new Transform();
        getTransform(tra);
        g.setTransform(tra);
    }

    /**
     * 释放游戏对象
     */
    public final void free() {
        // Only references are dropped; the component assets stay in components, so a later alloc
        // rebuilds the engine components from them.
        gameObject = null;
        componentsMap.clear();
    }

    /**
     * 组件添加处理
     */
    private void onComponentAdd(IComponent component) {
        // Locks on the GameObject, the same lock onComponentChanged uses.
        synchronized (gameObject) {
            gameObject.addComponent(component);
        }
    }

    /**
     * 组件或脚本改变
     */
    final void onComponentChanged(ScriptComponentSandbox scriptSandbox, IComponent component, IComponent oldScript) {
        synchronized (gameObject) {
            // The old script and the sandbox are both detached first, then either the sandbox (no
            // script) or the new component is attached in its place.
            gameObject.removeComponent(oldScript);
            gameObject.removeComponent(scriptSandbox);
            if (component == null) {
                //脚本为空
                gameObject.addComponent(scriptSandbox);
            } else {
                //添加脚本
                gameObject.addComponent(component);
            }
        }
    }

    /**
     * 获取变换
     */
    public final Transform getTransform(Transform out) {
        // Resolution order is own transform, then the extend's own transform (one level only),
        // then identity; null is returned in the identity case, while out still receives identity.
        if (transform != null) {
            //获取变换
            return out.set(transform);
        }
        GameObjectAsset extend = this.extend;
        if (extend != null && extend.transform != null) {
            //获取扩展对象变换
            return out.set(extend.transform);
        }
        //重置变换
        out.setIdentity();
        return null;
    }

    /**
     * 设置变换
     */
    public final void setTransform(Transform transform) {
        // null clears the local override so the inherited or identity transform applies; a
        // non-null value is copied into a Transform owned by this node rather than kept by
        // reference.
        if (transform == null) {
            this.transform = null;
        } else {
            if (this.transform == null) {
                this.transform = new Transform();
            }
            this.transform.set(transform);
        }

        // Pushes the resulting effective transform to the GameObject.
        Transform t = new Transform();
        getTransform(t);
        gameObject.setTransform(t);
    }

    /**
     * 是否是默认变换
     */
    public final boolean isDefaultTransform() {
        // Without an extend, a missing or identity transform is default; with an extend, any local
        // transform, even identity, counts as an override of the extend's.
        return (extend == null && (transform == null || transform.isIdentity())) || (extend != null && transform == null);
    }

    /**
     * 设置是否激活
     */
    public final void setActive(Boolean active) {
        // null means inherit; the GameObject always receives the resolved value.
        this.active = active;
        gameObject.setNodeActive(isActive());
    }

    /**
     * 是否激活
     */
    public final boolean isActive() {
        // Resolution follows extends recursively and ends at true when no level sets a value.
        if (active != null) {
            return active;
        }
        GameObjectAsset extend = this.extend;
        if (extend != null) {
            //获取扩展对象是否激活
            return extend.isActive();
        }
        return true;
    }

    /**
     * 是否激活状态为默认值
     */
    public final boolean isDefaultActive() {
        // Checks only the local field and ignores the extend.
        return active == null;
    }

    /**
     * 获取父游戏对象asset
     */
    public final GameObjectAsset getParent() {
        return parent;
    }

    /**
     * 设置扩展对象
     */
    final void setExtend(GameObjectAsset extend) {
        // Instanced copies keep their extend for life.
        if (instanced) {
            throw new IllegalStateException();
        }
        // Setting the same extend does nothing; otherwise the old instanced children and
        // components are removed before new ones are built, so the node never carries copies from
        // two extends.
        if (this.extend != extend) {
            this.extend = extend;
            deleteExtendHierarchy();
            if (extend != null) {
                createExtendHierarchy();
            }
            // Only when there is no local transform, since the inherited transform changed with
            // the extend.
            if (transform == null) {
                syncTransform(gameObject);
            }
        }
    }

    /**
     * 获取扩展对象
     */
    public GameObjectAsset getExtend() {
        return extend;
    }

    /**
     * 是否是实例化扩展对象
     */
    public boolean isInstanced() {
        return instanced;
    }

    /**
     * 实例化对象是否同属一个扩展对象
     */
    public static boolean isShareSameInstanced(GameObjectAsset a, GameObjectAsset b) {
        // Both nodes must be instanced and point at the same extend object.
        return a.isInstanced() && b.isInstanced() && a.extend == b.extend;
    }

    /**
     * 创建扩展对象层次结构
     */
    private void createExtendHierarchy() {
        // Trees.map copies the extend's subtree, with each copy an instanced node pointing at its
        // source; only the copy's children are attached, because this node itself takes the place
        // of the copied root.
        GameObjectAsset rootCopy = Trees.map(this.extend, extendObject -> new GameObjectAsset(extendObject));

        GameObjectAsset[] childs = rootCopy.getChilds();
        for (GameObjectAsset child : childs) {
            addChild(child);
        }

        // Extend components are copied onto this node and onto each instanced descendant;
        // non-instanced descendants and nodes without extend are skipped.
        for (GameObjectAsset object : Trees.list(this)) {
            GameObjectAsset extendObj = object.extend;
            if (extendObj == null || (object != this && !object.instanced)) {
                continue;
            }
            //添加扩展对象组件
            for (ComponentAsset extendAsset : extendObj.getComponents()) {
                ComponentAsset instanceAsset = new ComponentAsset(extendAsset);
                Class componentClass = instanceAsset.getComponentClass();
                // Non-script classes allow one component per class: an existing local component is
                // removed and only its fields that differ from the extend are copied into the new
                // instance, so a local value of 2 against an extend value of 1 stays 2, while
                // equal fields stay inherited. Script sandboxes are always added alongside.
                if (componentClass != ScriptComponentSandbox.class) {
                    //非脚本组件启用覆盖方式
                    ComponentAsset objectAsset = object.getComponent(componentClass);
                    if (objectAsset != null && !objectAsset.isInstanced()) {
                        //组件可能存在重合
                        object.removeComponent(objectAsset);
                        //拷贝重合字段
                        for (String field : objectAsset.fieldNames()) {
                            Object fieldValue = objectAsset.get(field);
                            Object extendFieldValue = extendAsset.get(field);
                            if (!Objects.equals(fieldValue, extendFieldValue)) {
                                instanceAsset.set(field, fieldValue);
                            }
                        }
                    }
                }
                object.addComponent(instanceAsset);
            }
        }
    }

    /**
     * 删除扩展对象层次结构
     */
    private void deleteExtendHierarchy() {
        // Every listed instanced node is detached from its parent asset and its GameObject from
        // the parent's GameObject; errors from the engine-side removal are ignored.
        for (GameObjectAsset objectInstance : Trees.list(this, false)) {
            if (!objectInstance.instanced) {
                continue;
            }

            GameObjectAsset parent = objectInstance.getParent();
            parent.removeChild(objectInstance);
            try {
                parent.get().removeChild(objectInstance.get());
            } catch (Throwable err) {
            }
        }

        // Iterates a snapshot array because removeComponent changes components during the loop.
        for (ComponentAsset component : getComponentArray()) {
            if (component.isInstanced()) {
                removeComponent(component);
            }
        }
    }

    /**
     * 添加扩展游戏对象
     */
    final GameObjectAsset addExtendGameObject(GameObjectAsset extendObject) {
        // At most one instance per extend object among direct children; null is returned when one
        // already exists. Components are copied straight from the extend, without merging local
        // overrides.
        if (getChildFromExtend(extendObject) == null) {
            GameObjectAsset instance = new GameObjectAsset(extendObject);
            for (ComponentAsset extendAsset : instance.extend.getComponents()) {
                ComponentAsset cloneInstance = new ComponentAsset(extendAsset);
                instance.addComponent(cloneInstance);
            }
            addChild(instance);
            return instance;
        }

        return null;
    }

    /**
     * 通过扩展对象获取子实例
     */
    private GameObjectAsset getChildFromExtend(GameObjectAsset extendObject) {
        for (GameObjectAsset asset : getChilds()) {
            if (asset.getExtend() == extendObject) {
                return asset;
            }
        }
        return null;
    }

    /**
     * 移动扩展对象
     */
    final void moveExtendGameObject(LevelAsset levelAsset, GameObjectAsset extendObject) {
        // Mirrors a move in the extend tree: the instance of extendObject is reparented under the
        // instance of its new extend parent, both searched among direct children only; nothing
        // happens if either is missing.
        GameObjectAsset instance = getChildFromExtend(extendObject);
        GameObjectAsset instanceParent = getChildFromExtend(extendObject.getParent());
        if (instance != null && instanceParent != null) {
            levelAsset.setGameObjectParent(instance, instanceParent);
        }
    }

    /**
     * 添加扩展组件实例
     */
    final void addExtendComponent(ComponentAsset asset) {
        // Adds a copy only when no component already points at this asset as its extend.
        if (getComponentFromExtend(asset) == null) {
            addComponent(new ComponentAsset(asset));
        }
    }

    /**
     * 移除扩展组件实例
     */
    final ComponentAsset removeExtendComponent(ComponentAsset asset) {
        // Returns the removed instance, or null when none pointed at the asset.
        ComponentAsset instance = getComponentFromExtend(asset);
        if (instance != null) {
            removeComponent(instance);
        }
        return instance;
    }

    /**
     * 通过组件extend属性获取组件实例
     */
    private ComponentAsset getComponentFromExtend(ComponentAsset extendAsset) {
        // Matches by reference identity of the extend asset.
        for (ComponentAsset component : getComponentArray()) {
            if (component.getExtend() == extendAsset) {
                return component;
            }
        }
        return null;
    }

    /**
     * 重置默认值
     */
    public final HashSet<String> revertToDefault(ComponentAsset component) {
        // Returns only the fields that were actually reverted.
        HashSet<String> revertfs = new HashSet<>();
        for (String field : component.fieldNames()) {
            boolean reverted = revertToDefault(component, field);
            if (reverted) {
                revertfs.add(field);
            }
        }
        return revertfs;
    }

    /**
     * 恢复字段为默认值
     */
    public final boolean revertToDefault(ComponentAsset component, String field) {
        boolean reverted;
        // Only an instanced component with a non-default value for the field can revert; the
        // override is removed, and the engine component is reset only when the asset no longer
        // reports a value. Reflection errors are ignored and still count as reverted.
        if (component.isInstanced() && !component.isDefault(field)) {
            //恢复重载数据
            reverted = true;
            component.remove(field);
            if (!component.contains(field)) {
                try {
                    //重置组件数据
                    Field componentField = getComponentField(component, field);
                    // Since contains was just false, the value comes from a freshly allocated
                    // component, i.e. the component class's own default.
                    Object value = component.contains(field) ? component.get(field) :
                            Reflection.getFieldValue(component.alloc(), componentField);
                    Object comp = getComponent(component);
                    Reflection.setFieldValue(comp, componentField, value);
                } catch (Throwable err) {

                }
            }
        } else {
            reverted = false;
        }
        return reverted;
    }

    /**
     * 获取层级树的根节点游戏对象asset
     */
    public static GameObjectAsset getGameObjectRoot(GameObjectAsset object) {
        while (object.getParent() != null) {
            object = object.getParent();
        }

        return object;
    }

    /**
     * 获取第一个非实例化的祖先节点
     */
    private static GameObjectAsset getGameObjectExtendRoot(GameObjectAsset object) {
        // Climbs past instanced nodes and stops at the first non-instanced one, which may be
        // object itself.
        while (object.isInstanced()) {
            object = object.getParent();
        }

        return object;
    }

    /**
     * 获取指定扩展对象的实例化资源
     */
    public final GameObjectAsset getGameObjectInstance(GameObjectAsset object) {
        // Maps a node of the extend's tree to its instanced copy under this node's first
        // non-instanced ancestor; object is returned unchanged when there is no extend or it lies
        // outside the extend's tree, and null when it lies inside but no copy exists.
        GameObjectAsset extend = this.extend;
        if (extend != null) {
            GameObjectAsset extendRootd = getGameObjectRoot(extend);
            if (Trees.isParentOf(extendRootd, object)) {
                //在非实例化的祖先节点下查找实例
                extendRootd = getGameObjectExtendRoot(this);
                for (GameObjectAsset objectInstance : Trees.list(extendRootd)) {
                    if (objectInstance.getExtend() == object) {
                        return objectInstance;
                    }
                }
                object = null;
            }
        }
        return object;
    }

    /**
     * 添加子节点
     */
    @Override
    public final void addChild(GameObjectAsset childAsset) {
        // Self-parenting is rejected, re-adding to the same parent does nothing, and a child with
        // another parent is detached from it first.
        if (this == childAsset) {
            throw new IllegalArgumentException();
        }
        GameObjectAsset oldParent = childAsset.getParent();
        if (oldParent == this) {
            return;
        }
        if (oldParent != null) {
            oldParent.removeChild(childAsset);
        }

        childs.add(childAsset);
        // Clears the cached child array so getChilds rebuilds it.
        childsArray = null;
        childAsset.setParent(this);
    }

    /**
     * 删除子节点
     */
    public final boolean removeChild(GameObjectAsset childAsset) {
        boolean result = childs.remove(childAsset);
        // The cache is cleared even when the child was not present.
        childsArray = null;
        if (result) {
            childAsset.setParent(null);
        }
        return result;
    }

    /**
     * 删除所有子节点
     */
    public final void removeChilds() {
        // Runs backwards so each removal leaves the indices still to visit unchanged.
        for (int i = childs.size() - 1; i >= 0; i -= 1) {
            GameObjectAsset childAsset = childs.get(i);
            removeChild(childAsset);
        }
    }

    /**
     * 设置父节点
     */
    private void setParent(GameObjectAsset newParent) {
        // Sets only the parent link; the child lists are maintained by addChild and removeChild.
        if (this.parent != newParent) {
            this.parent = newParent;
        }
    }

    /**
     * 获取子节点数组
     */
    public final GameObjectAsset[] getChilds() {
        // Callers share the cached array until the next add or remove rebuilds it.
        GameObjectAsset[] childs = this.childsArray;
        if (childs == null) {
            childs = new GameObjectAsset[this.childs.size()];
            this.childs.toArray(childs);
            childsArray = childs;
        }
        return childs;
    }

    /**
     * 获取组件容器
     */
    public final Iterable<ComponentAsset> getComponents() {
        return components;
    }

    /**
     * 获取组件数组
     */
    public final ComponentAsset[] getComponentArray() {
        // Returns a copy, so callers can add or remove components while iterating it.
        Iterable<ComponentAsset> iterable = getComponents();
        Array<ComponentAsset> c = new Array<>();
        c.addElements(iterable);

        ComponentAsset[] array = new ComponentAsset[c.size()];
        c.toArray(array);
        return array;
    }

    /**
     * 添加组件
     */
    public final void addComponent(ComponentAsset component) {
        // The asset is recorded, allocated, mapped and then attached to the GameObject, which must
        // already be allocated.
        components.add(component);
        IComponent comp = component.alloc();
        componentsMap.put(component, comp);//更新映射表
        onComponentAdd(comp);
    }

    /**
     * 移除组件
     */
    public final IComponent removeComponent(ComponentAsset component) {
        // Unknown components are rejected; the engine component is detached and unmapped before
        // the asset is dropped.
        if (!components.contains(component)) {
            throw new IllegalArgumentException();
        }
        IComponent comp = getComponent(component);
        gameObject.removeComponent(comp);
        componentsMap.remove(component);//更新映射表
        components.remove(component);
        return comp;
    }

    /**
     * 获取指定组件
     */
    public final ComponentAsset getComponent(Class<? extends IComponent> componentClass) {
        // Returns the first asset whose class matches exactly; subclasses do not match.
        for (ComponentAsset component : getComponents()) {
            if (component.getComponentClass() == componentClass) {
                return component;
            }
        }
        return null;
    }

    /**
     * 通过引擎组件查找asset
     */
    public final ComponentAsset getComponent(IComponent component) {
        // An asset matches when its engine component is the argument or, for a script sandbox,
        // when the wrapped script is the argument.
        if (component == null) {
            return null;
        }
        for (ComponentAsset asset : getComponents()) {
            IComponent comp = getComponent(asset);
            if (comp == component) {
                return asset;
            }
            if (comp.getClass() == ScriptComponentSandbox.class) {
                ScriptComponent script = ((ScriptComponentSandbox) comp).getScript();
                if (script == component) {
                    return asset;
                }
            }
        }
        return null;
    }

    /**
     * 获取组件引用
     */
    public final IComponent getComponent(ComponentAsset asset) {
        // null for assets with no mapping, for example after free().
        return componentsMap.get(asset);
    }

    /**
     * 获取组件或脚本实例
     */
    public final IComponent getComponentOrScript(ComponentAsset asset) {
        // A script sandbox resolves to its script when one is set, otherwise to the sandbox
        // itself.
        IComponent compArray = getComponent(asset);
        Class clazz = compArray.getClass();
        if (clazz == ScriptComponentSandbox.class) {
            //检测脚本
            ScriptComponent script = ((ScriptComponentSandbox) compArray).getScript();
            if (script != null) {
                compArray = script;
            }
        }
        return compArray;
    }

    /**
     * 获取组件字段
     */
    private Field getComponentField(ComponentAsset asset, String field) {
        // Looks up a public field on the engine component, or on the script class for a sandbox,
        // except "className", which is read from the sandbox class; a field without
        // SerializableField counts as absent. When the field is missing or not serializable, it is
        // removed from the asset as a side effect.
        Field componentField = null;
        boolean removed = true;

        try {
            IComponent component = getComponent(asset);
            Class clazz = component.getClass();
            if (clazz == ScriptComponentSandbox.class && !field.equals("className")) {
                //检测脚本
                ScriptComponent script = ((ScriptComponentSandbox) component).getScript();
                if (script != null) {
                    componentField = script.getClass().getField(field);
                }
            } else {
                componentField = clazz.getField(field);
            }
            removed = false;
        } catch (NoSuchFieldException err) {
        }

        if (componentField != null && componentField.getAnnotation(SerializableField.class) == null) {
            componentField = null;
            removed = true;
        }

        if (removed) {
            asset.remove(field);
        }

        return componentField;
    }

    /**
     * 获取模型id
     */
    public String getModelId() {
        // Takes the first field of the ModelComponent asset holding a ModelInRepo; null when there
        // is no ModelComponent or no such field.
        ComponentAsset asset = getComponent(ModelComponent.class);
        if (asset == null) {
            return null;
        }
        String id = null;
        for (String field : asset.fieldNames()) {
            Object value = asset.get(field);
            if (value instanceof ModelInRepo) {
                ModelInRepo m = (ModelInRepo) value;
                id = m.getID();
                break;
            }
        }
        return id;
    }

    /**
     * 获取游戏对象模型
     */
    public ModelInstance getGameObjectModel() {
        // Only a ModelComponent renderable yields a model instance.
        RenderableComponent renderable = gameObject.renderable;
        if (!(renderable instanceof ModelComponent)) {
            return null;
        }
        ModelComponent mc = (ModelComponent) renderable;
        return mc.modelInstance;
    }

    /**
     * 获取游戏对象包围盒
     */
    private IBoundable getGameObjectBoundable() {
        Array<IBoundable> boundables = new Array<>();
        gameObject.getComponentsFromInterface(IBoundable.class, boundables);
        // All components implementing IBoundable are combined into one Volumes; null when there
        // are none.
        return boundables.isEmpty() ? null : new Volumes(boundables);
    }

    @Override
    public IVolume<?> getVolume(int options) {
        // The public entry uses localSpace true, so the result is oriented by the world matrix.
        return processVolume(options, true);
    }

    /**
     * 处理包围体
     *
     * @param localSpace 为true时使用世界矩阵定向包围体，否则使用游戏对象定向
     */
    private IVolume processVolume(int options, boolean localSpace) {
        boolean subObjects = VolumeOptions.hasSubObjectsFlag(options);
        boolean visibleOnly = VolumeOptions.hasVisibleFlag(options);
        // With the visible flag set, a hidden object contributes no volume.
        if (visibleOnly && !gameObject.isVisible()) {
            return null;
        }

        // Remembers whether the caller asked for local orientation, then forces the oriented flag
        // so component and child volumes come back in their own space; the orientation is applied
        // once at the end.
        boolean localOriented = VolumeOptions.hasOrientedFlag(options);
        options = VolumeOptions.withOrientedFlag(options);

        IVolume volume = null;
        IBoundable boundable = getGameObjectBoundable();
        if (boundable != null) {
            volume = boundable.getVolume(options);
        }

        if (subObjects) {
            for (GameObjectAsset child : childs) {
                //累加子对象包围体
                IVolume volume2 = OrientedVolume.of(child.processVolume(options, false), child.get());
                volume = Volumes.concatenate(volume, volume2);
            }
        }
        if (localOriented) {
            return volume;
        }

        // The top-level call uses the world matrix; recursive calls use this GameObject's own
        // transform so the parent can combine them.
        if (localSpace) {
            Mat4x4 matrix = getWorldMatrix(new Mat4x4());
            return OrientedVolume.of(volume, matrix);
        } else {
            return OrientedVolume.of(volume, gameObject);
        }
    }

    /**
     * 获取世界空间变换
     */
    public Transform getWorldTransform(Transform out) {
        return gameObject.getWorldTransform(out);
    }

    /**
     * 获取世界空间矩阵
     */
    public Mat4x4 getWorldMatrix(Mat4x4 out) {
        return gameObject.getWorldMatrix(out);
    }


    /**
     * 初始化
     */
    public final void init(GameObjectIO io, GameObjectAsset[] rootObjects) {
        // All IO values are read first, then applied in order: hash, extend, name, transform,
        // active flag, components.
        int hash = io.getHash();
        int extendHash = io.getExtendHash();
        Transform tra = io.getTransform();
        Boolean active = io.getActive();
        ComponentAssetIO[] componentIos = io.getComponents();

        setHash(hash);
        // -1 means no extend; the node counts as instanced only when the found extend has a
        // parent. The fields are set directly, so no extend hierarchy is built here.
        if (extendHash != -1) {
            GameObjectAsset extend = find(rootObjects, extendHash);
            this.extend = extend;
            this.instanced = extend != null && extend.getParent() != null;
        }

        setName(io.getName());
        // A null transform means inherit, so the effective transform is pushed to the GameObject.
        if (tra != null) {
            setTransform(tra);
        } else {
            syncTransform(gameObject);
        }

        if (active != null) {
            setActive(active);
        } else {
            gameObject.setNodeActive(isActive());
        }

        // Components are appended after any already present, e.g. instanced ones.
        if (componentIos != null) {
            for (ComponentAssetIO componentIo : componentIos) {
                ComponentAsset component = ComponentAsset.create(componentIo, this);
                addComponent(component);
            }
        }
    }

    /**
     * 查找游戏对象的扩展对象
     */
    private GameObjectAsset find(GameObjectAsset[] rootObjects, int extendHash) {
        // With an extended parent, the parent's extend subtree is searched by hash; otherwise only
        // the given root objects themselves are checked. No match throws, so extendHash must name
        // an existing object.
        GameObjectAsset parent = this.getParent();
        if (parent != null && parent.getExtend() != null) {
            GameObjectAsset extendParent = parent.getExtend();
            for (GameObjectAsset object : Trees.list(extendParent)) {
                if (object.getHash() == extendHash) {
                    return object;
                }
            }
        } else {
            for (GameObjectAsset object : rootObjects) {
                if (object.getHash() == extendHash) {
                    return object;
                }
            }
        }
        throw new IllegalStateException();
    }

}
