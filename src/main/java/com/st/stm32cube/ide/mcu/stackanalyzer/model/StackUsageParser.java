package com.st.stm32cube.ide.mcu.stackanalyzer.model;

import com.st.stm32cube.ide.common.utils.files.FileHelper;
import com.st.stm32cube.ide.mcu.stackanalyzer.Activator;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class StackUsageParser {

	public enum StackType {
		/*
		 * Frame size completely determined at compile time. All successfully compiled programs have at least one of
		 * 'dynamic' and 'static' in the qualifier list.
		 */
		STATIC,
		/*
		 * Frame size includes dynamically allocated data, such as non-constant size local arrays.
		 */
		DYNAMIC,

		/*
		 * If both the 'dynamic' and 'bounded' qualifiers appear together, it indicates that the dynamic allocation
		 * is bounded, but the current version of GCC does not have a way to report the actual bound
		 */
		DYNAMIC_BOUNDED,

		/*
		 * The stack frame is unbounded. This happens, for example, if the function uses {{alloca}} to allocate a
		 * large amount of stacks data.
		 */
		UNCOMPUTABLE,
		/*
		 * Qualifiers combined with "ignoring_inline_asm"
		 */
		IGNORING_INLINE_ASSEMBLER, STATIC_IGNORING_INLINE_ASSEMBLER, DYNAMIC_IGNORING_INLINE_ASSEMBLER,
		DYNAMIC_BOUNDED_IGNORING_INLINE_ASSEMBLER,
		/*
		 * Unrecognised qualifier list
		 */
		UNKNOWN;

		/**
		 * Only the exact comma-joined qualifier lists below are recognised; anything else,
		 * including a different order, yields UNKNOWN, while null throws.
		 */
		public static StackType from(final String type) throws Exception {
			if (type == null) {
				throw new Exception("Bad StackType " + type);
			}
			switch (type) {
			case "static":
				return STATIC;
			case "dynamic":
				return DYNAMIC;
			case "dynamic,bounded":
				return DYNAMIC_BOUNDED;
			case "uncomputable":
				return UNCOMPUTABLE;
			case "ignoring_inline_asm":
				return IGNORING_INLINE_ASSEMBLER;
			case "static,ignoring_inline_asm":
				return STATIC_IGNORING_INLINE_ASSEMBLER;
			case "dynamic,ignoring_inline_asm":
				return DYNAMIC_IGNORING_INLINE_ASSEMBLER;
			case "dynamic,bounded,ignoring_inline_asm":
				return DYNAMIC_BOUNDED_IGNORING_INLINE_ASSEMBLER;
			}
			return UNKNOWN;
		}
	}

	private final List<FunctionStackUsage> fParsed = new ArrayList<>();
	private final Map<String, List<SymbolFileMapping>> fSymMappings = new HashMap<>();
	public static class SymbolFileMapping {
		public final String suFunctionName;
		public final String relFilePath;
		public final int lineNumber;
		
		public SymbolFileMapping(final String suFunctionName, final String relFilePath, final int lineNumber) {
			this.suFunctionName = suFunctionName;
			this.relFilePath = relFilePath;
			this.lineNumber = lineNumber;
		}
	}
	
	/*
	 * su files look like this:
	 *
	 * startup_stm32f091xc.s:18	72	static
	 * stm32f0xx_hal_msp.c:41:12:HAL_MspInit	8	static
	 * stm32f091xc.h:2627:33:GPIO_PinState	4	static
	 * stm32f091xc.h:2628:1:struct __unnamed_struct_0	0	static
	 * stm32f0xx_hal_msp.c:65:6:HAL_MspDeInit	8	static
	 * stm32f0xx_it.c:116:6:NMI_Handler	8	static
	 * stm32f0xx_it.c:139:6:HardFault_Handler	8	static
	 * stm32f0xx_it.c:165:6:SVC_Handler	8	static
	 * stm32f0xx_it.c:182:6:PendSV_Handler	8	static
	 * stm32f0xx_it.c:197:6:SysTick_Handler	8	static
	 * stm32f0xx_it.c:213:6:DMA1_Channel1_IRQHandler	12	static
	 * stm32f0xx_it.c:231:6:DMA1_Channel2_3_IRQHandler	8	static
	 * stm32f0xx_it.c:250:6:DMA1_Channel4_5_IRQHandler	28	static
	 * stm32f0xx_it.c:277:6:ADC1_IRQHandler	8	static
	 * stm32f0xx_it.c:297:6:TIM17_IRQHandler	8	static
	 * stm32f0xx_it.c:315:6:I2C2_IRQHandler	8	static
	 * stm32f0xx_it.c:333:6:USART2_IRQHandler	8	static
	 *
	 * and they resulted from compilation of
	 *
	 * stm32f091xc.h stm32f0xx_it.c stm32f0xx_hal_msp.c startup_stm32f091xc.s
	 */
	public void parseFile(final IPath buildDir, final String path) {
		try {
			
			Path p = Paths.get(path);
			
			final List<String> lines;
			// Relative or missing paths are read as workspace files instead of from the file
			// system.
			if (p.isAbsolute() && Files.exists(p)) {
				lines = Files.readAllLines(p);
			} else {
				lines = FileHelper.readLinesWorkspaceFile(path);
			}
			for (final String line : lines) {
				parseLine(buildDir, path, line);
			}
		} catch (final IOException e) {
			Activator.getDefault().getLog()
					.log(new Status(IStatus.ERROR, "com.st.stm32cube.ide.mcu.stackanalyzer",
							"Failed to parse stack usage file: " + path, e));
		}
	}

	/*
	 * The source may be a relative path or an absolute Windows path with a drive letter, e.g.:
	 * src\driver\i2s.c:375:6:HAL_I2S_TxCpltCallback	8	static
	 * C:/work/project/Src/hal_pwm.c:87:27:hal_pwm_timer_start	16	static
	 */
	private static final Pattern LINE_PATTERN = Pattern.compile("([^:]+(?::[^:0-9][^:]+)?):([0-9]+):[0-9]+:(.*)\t([0-9]+)\t(.*)"); //$NON-NLS-1$

	private void parseLine(final IPath buildDir, final String suFile, final String line) {
		final Matcher matcher = LINE_PATTERN.matcher(line);
		if (matcher.matches()) {
			try {
				String source = matcher.group(1);
				final String lineNumberString = matcher.group(2);
				final String function = matcher.group(3);
				final String sizeString = matcher.group(4);
				final String typeString = matcher.group(5);

				// Keep only the file name of the source, which may be given as a full path
				source = org.eclipse.core.runtime.Path.fromOSString(source).lastSegment();
				
				// Stays null if the line number is not numeric; the usage is still recorded with a
				// null line, but no symbol mapping is added.
				Integer lineNumber = null;
				try {
					lineNumber = Integer.parseInt(lineNumberString);
					
					IPath suPath = org.eclipse.core.runtime.Path.fromOSString(suFile);
					IPath relSrcPath = suPath.makeRelativeTo(buildDir);
					relSrcPath = relSrcPath.removeLastSegments(1);
					relSrcPath = relSrcPath.append(source);
					
					// Mappings are grouped by relative source path so several functions of one
					// source share a list.
					List<SymbolFileMapping> syms = this.fSymMappings.get(relSrcPath.toOSString());
					if (syms == null) {
						syms = new ArrayList<>();
						this.fSymMappings.put(relSrcPath.toOSString(), syms);
					}
					syms.add(new SymbolFileMapping(function,
								relSrcPath.toOSString(), 
								lineNumber.intValue()));
					
				} catch (final NumberFormatException e) {
					e.printStackTrace();
				}
				
				// A bad size or a null type throws here and drops only this line, which is logged;
				// non-matching lines are skipped silently.
				fParsed.add(new FunctionStackUsage(suFile, 
							source, 
							lineNumber, 
							function, 
							Integer.parseInt(sizeString), 
							StackType.from(typeString)));
			} catch (final Exception e) {
				Activator.getDefault().getLog()
						.log(new Status(IStatus.ERROR, "com.st.stm32cube.ide.mcu.stackanalyzer",
								"Failed to parse stack usage: " + line, e));
			}
		}
	}

	/**
	 * Returns the live list; usages from repeated parseFile calls accumulate in it.
	 */
	public List<FunctionStackUsage> getParsedUsage() {
		return fParsed;
	}
	
	public Map<String, List<SymbolFileMapping>> getSymbolFileMappings() {
		return fSymMappings;
	}

	public static class FunctionStackUsage {
		public final String origin;
		public final String source;
		public final Integer sourceLine;
		public final String function;
		public final int size;
		public final StackType type;

		public FunctionStackUsage(final String origin, final String source, final Integer sourceLine,
				final String function,
				final int size, final StackType type) {
			this.origin = origin;
			this.source = source;
			this.sourceLine = sourceLine;
			this.function = function;
			this.size = size;
			this.type = type;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			return "FunctionStackUsage [" 
					+ "origin=" + origin + ", " 
					+ "source=" + source + ", "
					+ "sourceLine=" + sourceLine + ", " 
					+ "function=" + function + ", " 
					+ "size=" + size + ", " 
					+ "type=" + type
					+ "]";
		}
	}
}
