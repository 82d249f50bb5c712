package vn.rendanor.flashlighthd.b;

/**
 *This class is used as base model in JSON parser
 */
public class BaseModel {

}
