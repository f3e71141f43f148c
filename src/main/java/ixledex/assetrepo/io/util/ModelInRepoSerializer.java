/*
 * Serializes a ModelInRepo as just its ID under the value attribute, with the type name Model.
 * Reading resolves that ID through the repository given to the constructor instead of building a
 * new object.
 */
package ixledex.assetrepo.io.util;

import ixledex.assetrepo.AssetRepository;
import ixledex.assetrepo.ModelInRepo;

import com.ixledex.serialize.api.Serializer;

import java.util.Map;

public final class ModelInRepoSerializer extends AssetSerializer<ModelInRepo> {
  private final AssetRepository repo;
  
  public ModelInRepoSerializer(AssetRepository repo) {
    this.repo = repo;
  }

  @Override
  public Class<ModelInRepo> getSerializeClass() {
    return ModelInRepo.class;
  }
  @Override
  public ModelInRepo alloc(Map<String, String> attributes, Serializer.IFieldAccess fields, String name) {
    // The result is whatever findModel returns for the stored ID; nothing is created here.
    return repo.findModel(attributes.get(Serializer.Attrib.value.name()));
  }
  @Override
  protected String getID(ModelInRepo obj) {
    return obj.getID();
  }
  @Override
  public String getSerializeType() {
    return "Model";
  }
}
