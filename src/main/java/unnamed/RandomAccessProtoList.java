/*
 * Random-access base for proto lists; passes false to AbstractProtoList's constructor.
 */
package unnamed;

import java.util.RandomAccess;

public abstract class RandomAccessProtoList extends AbstractProtoList implements RandomAccess, MutableProtoList, PrimitiveCollection {
   protected RandomAccessProtoList() {
      super(false);
   }
}
