/*
 * Keeps a set of shaders, loads them in passes against a GL API, and counts how many still await a
 * load attempt. use(Shader) registers a shader and raises the pending count if it is not loaded.
 * Each load attempt lowers that count, and a failed shader goes into a separate set that later
 * passes skip until resetFailures puts it back. destroyUnreferenced, destroyAll and onContextLost
 * shrink the set, and the shared pending count is clamped at zero.
 */
package com.ixledex.shader;

import com.ixledex.io.log.Log;
import com.ixledex.opengl.IGLApi;
import com.ixledex.util.Sets;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public final class ShaderList implements Iterable<Shader> {

	private final Set<Shader> shaders = Sets.concurrent();
	private final Set<Shader> failedShaders = Collections.synchronizedSet(new HashSet<>());
	/**
	 * Number of shaders expected to need a load attempt; hasPendingLoading is true while it is
	 * above zero.
	 */
	private final AtomicInteger pendingCount = new AtomicInteger();
	private boolean deleteCodeOnLoadSuccess = true;

	/**
	 * Decrements, then clamps at zero, so a surplus decrement (0 -> -1) leaves the count at 0.
	 */
	private final void decrementPending(){
		pendingCount.decrementAndGet();
		if(pendingCount.get() < 0){
			pendingCount.set(0);
		}
	}

	private final void unloadShader(IGLApi gl, Shader shader){
		if(shader.isLoaded()){
			shader.unload(gl);
			// A shader that is unloaded but stays in the set will need loading again, so it counts
			// as pending.
			pendingCount.incrementAndGet();
			Log.printf("Unload shader: %s\n", shader.getName());
		}
	}

	@Deprecated
	public final int destroyAll(IGLApi gl){
		int referenced = 0;
		for(Shader shader : shaders){
			unloadShader(gl, shader);
			int refCount = shader.getRefCount();
			if(refCount > 0){
				Log.printf("%s destroy with refCount: %d\n", shader.getName(), refCount);
				referenced++;
			}
		}
		// Every shader has been unloaded and counted; the tracking state is then wiped, and the
		// return value is the number still referenced.
		onContextLost();
		return referenced;
	}

	public final int destroyUnreferenced(IGLApi gl){
		int removed = 0;
		for(Shader shader : shaders){
			if(shader.getRefCount() <= 0){
				shaders.remove(shader);
				unloadShader(gl, shader);
				// The net effect on pending: a loaded shader gets +1 from unloadShader and -1
				// here; an unloaded, never-failed shader drops the +1 it got from use(); a failed
				// shader already gave up its count when it failed, so none is taken here.
				if(!failedShaders.remove(shader)){
					decrementPending();
				}
				removed++;
			}
		}
		return removed;
	}
	
	public final Shader get(String name){
		for(Shader shader : shaders){
			if(name.equals(shader.getName())){
				return shader;
			}
		}
		return null;
	}

	public final boolean hasPendingLoading(){
		return pendingCount.get() > 0;
	}

	public final boolean hasUnreferencedShaders(){
		for(Shader shader : shaders){
			if(shader.getRefCount() <= 0){
				return true;
			}
		}
		return false;
	}

	public final boolean isDeleteCodeOnLoadSuccess(){
		return deleteCodeOnLoadSuccess;
	}

	@Override
	public final Iterator<Shader> iterator() {
		return shaders.iterator();
	}

	public final int load(IGLApi gl){
		return load(gl, -1);
	}

	/**
	 * Counts successful loads only. With maxCount > 0 the pass stops after that many successes,
	 * and -1 means no limit.
	 */
	public final int load(IGLApi gl, int maxCount){
		int size = size();
		int count = 0;
		for(Shader shader : shaders){
			if(load(gl, shader)){
				count++;
				if(maxCount > 0 && count >= maxCount){
					break;
				}
			}
		}
		// A pass that loaded nothing while the set size stayed the same forces pending to 0, so
		// leftover counts cannot keep hasPendingLoading true. If a shader was added during the
		// pass, the size check keeps its count.
		if(count == 0 && size == size()){
			pendingCount.set(0);
		}
		return count;
	}

	/**
	 * Loading of a single shader.
	 * @param gl
	 * @return False if it fails, is already loaded or previously failed
	 */
	public final boolean load(IGLApi gl, Shader shader){
		// Loaded and failed shaders are skipped and not counted as attempts.
		if(shader.isLoaded() || failedShaders.contains(shader)){
			return false;
		}
		boolean result = shader.load(gl);
		// The count drops on both success and failure, because an attempted shader is no longer
		// pending.
		decrementPending();
		if(result){
			Log.printf("Shader loaded: %s\n", shader.getName());
			if(deleteCodeOnLoadSuccess){
				shader.setVertexCode(null);
				shader.setFragmentCode(null);
			}
		}
		else{
			Log.printf("Shader fail to load: %s\n", shader.getName());
			failedShaders.add(shader);
		}
		return result;
	}

	/**
	 * Forgets all shaders and failures without any GL calls.
	 */
	public final void onContextLost(){
		shaders.clear();
		failedShaders.clear();
		pendingCount.set(0);
	}

	/**
	 * Retry all shaders that previously failed to load.
	 */
	public final void resetFailures(){
		// Failed shaders become pending again and leave the failed set, so the next load pass
		// retries them.
		int size = failedShaders.size();
		pendingCount.addAndGet(size);
		failedShaders.clear();
	}

	public final void setDeleteCodeOnLoadSuccess(boolean deleteCodeOnLoadSuccess){
		this.deleteCodeOnLoadSuccess = deleteCodeOnLoadSuccess;
	}

	public final int size(){
		return shaders.size();
	}

	/**
	 * The pending count rises only when the shader is newly added and not yet loaded, so a repeat
	 * use of the same shader does not inflate it.
	 */
	public final Shader use(Shader shader){
		shader.use();
		if(shaders.add(shader)){
			if(!shader.isLoaded()){
				pendingCount.incrementAndGet();
			}
		}
		return shader;
	}

	/**
	 * Looks up by name; an unknown name returns null, and this overload never registers anything.
	 */
	public final Shader use(String shaderUniqueId){
		Shader shader = get(shaderUniqueId);
		if(shader != null){
			shader.use();
		}
		return shader;
	}

}
