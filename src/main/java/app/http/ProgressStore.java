/*
 * Keeps a download's resume point in a 16-byte side file named after the target plus ".ts",
 * holding two big-endian longs: offset, then total. The constructor either checks the target
 * against the stored values or just loads them. Each setter writes a changed value straight
 * through syncMeta, which opens the meta file on first need and keeps it open until close or
 * delete.
 */
package app.http;

import java.io.File;
import java.io.RandomAccessFile;

public class ProgressStore
{
	protected RandomAccessFile raf;
	protected File metaFile;
	
    /*offset[8byte]+total[8byte] = 16byte*/
	
	public long offset = 0;             //已下载的部分
	public long total = 0;              //下载完成时文件的总大小
	
	public static final int LONG_BYTES = 8;
	public static final int HEADER_BYTES = LONG_BYTES * 2;
	
	public ProgressStore(File file, boolean validate) {
		this.metaFile = new File(file.getAbsolutePath() + ".ts");

		if (validate)
			validate(file);
		else
			syncMeta(false);
	}

	/**
	 * 删除meta数据
	 */
	public void delete()
	{
		if (this.metaFile != null && metaFile.exists())
			close();

		metaFile.delete();
	}

	public static void deleteMeta(File file)
	{
		File meta = new File(file.getAbsolutePath() + ".ts");
		if (meta.exists())
			meta.delete();
	}

	/**
	 * 根据文件判断断点续传可能性
	 * @param target
	 * @return  true 支持断点续传
	 */
	public boolean validate(File target)
	{
		// A target without meta resumes as is. A target whose stored total is nonzero and differs
		// from its length is deleted along with the meta, e.g. total 2048 against 1500 bytes. No
		// target clears the meta.
		if (target.exists()) {
			if (!metaFile.exists())
				//直接续传原文件, 下载完成详细对比可能麻烦些, 总长度不匹配的话,要删掉原文件
				return true;

			//下载中存在meta文件
			syncMeta(false); // read offset and total from the meta file
			if (this.total != 0 && total != target.length()) {
				target.delete();
				delete();
				this.offset = 0;
				this.total = 0;
				return false;
			}

			return true;
		}

		//没有文件根本没法续传, 只要删除续传信息
		delete();
		this.offset = total = 0;

		return true;
	}

	/**
	 * raf如果已经创建, 对metaFile的操作直接由raf完成
     */
	public boolean syncMeta(boolean write)
	{
		// The file is opened only to write, or to read one that already exists, so a plain read
		// never creates it.
		if (raf == null) {
			if (write || metaFile.exists()) {
				if (!open())
					return false;
			} else {
				return false;
			}
		}
		
		try {
			raf.seek(0);
			if (write){
				raf.writeLong(offset);
				raf.writeLong(total);
			} else {
				offset = raf.readLong();
				total = raf.readLong();
			}
			
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return false;
	}
	
	@Override
	protected void finalize() throws Throwable {
		close();
		
		super.finalize();
	}

	public void close() {
		if (raf == null)
			return;

		try {
			raf.close();
		} catch (Exception ex){
			ex.printStackTrace();
		}

		raf = null;
	}
	
	protected boolean open(){
		try {
			raf = new RandomAccessFile(metaFile, "rw");
			// Any size other than 16 bytes is reset to two zero longs, so reads always find both
			// values.
			if (raf.length() != HEADER_BYTES) {
				raf.setLength(HEADER_BYTES);
				raf.seek(0);
				raf.writeLong(0);
				raf.writeLong(0);
			}

			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return false;
	}
	
	public void setOffsetAndTotal(long offset, long total)
	{
		// Unchanged values skip the disk write.
		if (this.offset == offset && this.total == total)
			return;
		
		this.offset = offset;
		this.total = total;
		syncMeta(true);
	}
	
	public long getTotal() {
		return total;
	}
	
	public void setTotal(long len) {
		if (this.total == len)
			return;
		
		this.total = len;
		syncMeta(true);
	}
	
	public long getOffset() {
		return offset;
	}
	
	public void setOffset(long offset) {
		if (this.offset == offset)
			return;
		
		this.offset = offset;
		syncMeta(true);
	}
}
