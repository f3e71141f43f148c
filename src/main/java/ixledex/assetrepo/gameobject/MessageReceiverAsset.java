/*
 * Pairs a game object asset with a function name as a mutable value; the level's dependency search
 * scans arrays of these found in component fields and resolves each entry's game object.
 */
package ixledex.assetrepo.gameobject;

/**
 * Reference to a function of a game object asset that receives messages.
 */
public final class MessageReceiverAsset {
    
    private GameObjectAsset gameObject;
    private String functionName;

    /**
     * Both fields stay null until the setters are called.
     */
    public MessageReceiverAsset() {
        
    }
    
    public MessageReceiverAsset(GameObjectAsset gameObject, String functionName) {
        
        this.gameObject = gameObject;
        this.functionName = functionName;
    }
    
    /**
     * Shallow copy: the new receiver points at the same game object asset.
     */
    @Override
    public MessageReceiverAsset clone() {
        
        return new MessageReceiverAsset(
            this.gameObject,
            this.functionName
        );
    }
    
    public GameObjectAsset getGameObject() {
        
        return this.gameObject;
    }
    
    public void setGameObject(GameObjectAsset gameObject) {
        
        this.gameObject = gameObject;
    }
    
    public String getFunctionName() {
        
        return this.functionName;
    }
    
    public void setFunctionName(String functionName) {
        
        this.functionName = functionName;
    }
}
