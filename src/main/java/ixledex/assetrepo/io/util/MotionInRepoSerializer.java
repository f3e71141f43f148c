/*
 * Serializes a MotionInRepo as just its ID under the value attribute, with the type name Motion.
 * Reading resolves that ID through the repository given to the constructor instead of building a
 * new object.
 */
package ixledex.assetrepo.io.util;

import ixledex.assetrepo.AssetRepository;
import ixledex.assetrepo.MotionInRepo;

import com.ixledex.serialize.api.Serializer;

import java.util.Map;

public final class MotionInRepoSerializer extends AssetSerializer<MotionInRepo> {
  private final AssetRepository repo;
  
  public MotionInRepoSerializer(AssetRepository repo) {
    this.repo = repo;
  }

  @Override
  public Class<MotionInRepo> getSerializeClass() {
    return MotionInRepo.class;
  }
  @Override
  public MotionInRepo alloc(Map<String, String> attributes, Serializer.IFieldAccess fields, String name) {
    // The result is whatever findMotion returns for the stored ID; nothing is created here.
    return repo.findMotion(attributes.get(Serializer.Attrib.value.name()));
  }
  @Override
  protected String getID(MotionInRepo obj) {
    return obj.getID();
  }
  @Override
  public String getSerializeType() {
    return "Motion";
  }
}
