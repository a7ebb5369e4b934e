/*
 * Turns profiler coverage results into JSON files under a report directory. createHtmlReportLayout
 * prepares that directory. The other methods take IData coverage trees, wrap them in ExecPathItem,
 * relabel the test nodes and encode them through writeStreamsToJSONFile. Package coverage becomes
 * one file per package plus a cascaded summary whose pckmap rows name those files by id. Each test
 * case gets a file named after its uuid, and tests with no recorded execution get a placeholder
 * holding an error child. splitpersistExecutionModel also stores per-test metadata back into the
 * given test descriptions, so later users of those objects see it.
 */
package com.zallador.utf.profiler.session;

import com.zallador.utf.runner.UTFSuiteCompositeRunner;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.ps.test.SetupException;
import com.wm.ps.test.WmTestSuiteUtils;
import com.wm.ps.test.messages.TestSuiteMessages;
import com.wm.util.coder.IDataCoder;
import com.wm.util.coder.IDataJSONCoder;
import com.wm.util.coder.IDataXMLCoder;
import com.wm.util.coder.InvalidDatatypeException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import wm.bci.stats.ExecPathItem;
import wm.bci.stats.IDataToken;
import wm.bci.stats.InstToken;
import wm.bci.stats.InstWrap;
import wm.bci.stats.Instruction;

/**
 * The class holds no instance fields, only constants, so its methods share no state. The one
 * shared precondition is that resultDirectory already exists, because every writer creates files
 * directly inside it.
 */
public class ProfilerSessionWriter {

    /**
     * File name parts: per-package files are eic_ns_ plus a random uuid plus .json, and per-test
     * files are eic_ plus the test case uuid plus .json.
     */
    public static final String REPORTFILE_NAME_EIC_NS_CASCADED = "eic_nsCascaded";
    public static final String REPORTFILE_PREFIX_EIC_NS = "eic_ns_";
    public static final String REPORTFILE_PREFIX_EIC = "eic_";
    /**
     * contains the result of regression suite coverage added test wise with the information of Mocks involved
     * along with packages and total/covered instruction count.
     */
    public static final String REPORTFILE_COVERAGE_TEST_DESCRIPTIONS = "testDescriptions";
    /**
     * service coverage data
     */
    public static final String REPORTFILE_COVERAGE_PACKAGE_SERVICES = "packageServiceCoverageData";
    /**
     * includes the Mocks and all the associated client services along with the coverage data
     */
    public static final String REPORTFILE_MOCKED_SERVICES = "mockedServicesData";

    public static final String FILEEXTENSION_JSON = ".json";

    /**
     * Name of the folder under the working directory whose contents createHtmlReportLayout copies
     * next to the result directory.
     */
    public static final String DIR_CODECOVERAGE = "codecoverage";
    public static final String DIR_WMCODECOVERAGE = "wmcodecoverage";
    public static final String DIR__DATA = "__data";

    /**
     * Returns false only when the directory cannot be created, or when clean is set and the
     * template copy fails or cannot run. A failed delete of old results is only logged.
     */
    public boolean createHtmlReportLayout(String resultDirectory,boolean clean) {
        if(Paths.get(resultDirectory).toFile().exists() && clean) {
            try (Stream<Path> paths = Files.walk(Paths.get(resultDirectory))) {
                // Reverse path order visits children before their parents, so each directory is
                // already empty when File.delete reaches it. Delete results are ignored.
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            } catch (Exception e) {e.printStackTrace();}
        }
        try {
            Files.createDirectories(Paths.get(resultDirectory));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        try {
            if(clean) {
                // The template source is resolved from the user.dir property, and the destination
                // is the parent of resultDirectory, not resultDirectory itself.
                File srcFolder = Paths.get(System.getProperty("user.dir")+ File.separator + DIR_CODECOVERAGE).toFile();
                File destFolder = Paths.get(resultDirectory).getParent().toFile();
                if(srcFolder.exists() && destFolder.exists()) {
                    WmTestSuiteUtils.copyFolder(srcFolder, destFolder);
                }
                else{
                    // If either folder is missing, this SetupException is caught just below, so
                    // the caller only sees false.
                    throw new SetupException(TestSuiteMessages.cc_reportGenerationFailed);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Writes the coverage of each package into its own json file and a cascaded summary holding the package map.
     */
    public void splitpersistPackageCoverage(IData elementInstructionCoverageNSCascaded, String resultDirectory) {
        // A null input, or a Stats entry that is not a single IData, returns without writing
        // anything.
        if (elementInstructionCoverageNSCascaded == null) return;

        //retrieve statistics data from the start segment
        Object statobjs = IDataUtil.get(elementInstructionCoverageNSCascaded.getCursor(), IDataToken.Stats.name());
        IData stat = null;
        if (statobjs instanceof IData) {
            stat = (IData) statobjs;
        }
        if (!(stat instanceof IData)) return; //no statistics available

        ExecPathItem<MinifiedInstruction> execpathitem = new ExecPathItem<>();
        execpathitem.setTypeArgumentClass(MinifiedInstruction.class);
        execpathitem.setIData(stat);
        List<String[]> pckmap= new ArrayList<>();

        // Only a root whose flowType is the Ghost token name is split. For any other root, no
        // files are written at all.
        if (InstToken.Ghost.name().equals(execpathitem.element.flowType)) {
            List<ExecPathItem<MinifiedInstruction>> packagesInst = execpathitem.sub_instructions;
            for (ExecPathItem<MinifiedInstruction> packageInst : packagesInst) {
                // Only direct sub-instructions whose flowType is the packages token get their own
                // file. Other children are skipped and do not appear in pckmap.
                if (InstWrap.ename(IDataToken.PACKAGES).equals(packageInst.element.flowType)) {
                    // A fresh random id per package ties the pckmap row to its file name, so the
                    // file name never depends on the package name.
                    String id = UUID.randomUUID().toString();
                    writeStreamsToJSONFile(packageInst.getIData(), resultDirectory + File.separator + REPORTFILE_PREFIX_EIC_NS +  id + FILEEXTENSION_JSON);
                    Instruction pkgElem = packageInst.element;
                    // Row layout is id, package name, child count, visited child count, with a
                    // null count written as an empty string. For example, a package with 40
                    // children and 12 visited gives {id, name, "40", "12"}.
                    String[] pckmapRow = {id,pkgElem.packageName,String.valueOf(pkgElem.childCount!=null?pkgElem.childCount:""),String.valueOf(pkgElem.visitedChildCount!=null?pkgElem.visitedChildCount:"")};
                    pckmap.add(pckmapRow);
                }
            }

            //Cascade PCK MAP to status instruction
            Object instObj = IDataUtil.get(stat.getCursor(), InstWrap.ename(IDataToken.instruction));
            // The summary file is written only when the stats hold an instruction entry that is an
            // IData. Otherwise only the per-package files exist.
            if (instObj instanceof IData) {
                //Remove subinstructions
                IDataUtil.remove(((IData) instObj).getCursor(), InstWrap.ename(IDataToken.SubInstruction));
                // toArray gives an Object[] whose elements are the String[] rows, stored under the
                // pckmap key of the input before it is written.
                IDataUtil.put(elementInstructionCoverageNSCascaded.getCursor(), InstWrap.ename(IDataToken.pckmap), pckmap.toArray());
                writeStreamsToJSONFile(elementInstructionCoverageNSCascaded, resultDirectory + File.separator + REPORTFILE_NAME_EIC_NS_CASCADED + FILEEXTENSION_JSON);
            }
        }
    }

    /**
     * The thick execution path model (a sequential chain of instructions) for every test case.
     * Writes out the executionModel data for every testCase Service Execution to json file.
     */
    public void splitpersistExecutionPath(SessionInfo activeSession, boolean designerInvokeSourceL, String resultDirectory) {
        // Iterates tests in description order. A description with a null uuid list is skipped
        // through the Optional.
        for (SessionInfo.TestDescription testDescription : activeSession.testDescriptions) {
            List<String> testCaseUuids = testDescription.testCaseUuids;
            Optional.ofNullable(testCaseUuids).ifPresent(uuids -> {
                uuids.forEach(testUuid -> {
                    // indexOf returns the first position of the uuid, so a uuid listed twice uses
                    // the first position's test id and service both times.
                    int testIndex = testCaseUuids.indexOf(testUuid);
                    IData querySubject = IDataFactory.create();
                    // The query asks the profiler context for the full-depth execution path of one
                    // test, identified by its uuid.
                    IDataUtil.put(querySubject.getCursor(), "querySubject", "executionPath"); // singular report model
                    IDataUtil.put(querySubject.getCursor(), "elementStruct", "fullDepth"); // singular report model
                    IDataUtil.put(querySubject.getCursor(), "testId", testUuid);
                    try {
                        // The profile mode comes from a runner property and defaults to the name
                        // of ProfilerMode.NONE.
                        IData execPathArr = UTFSuiteCompositeRunner.getContext().fetchCoverageData(
                                UTFSuiteCompositeRunner.getProperty("webMethods.test.setup.profile.mode", InstWrap.ename(ProfilerMode.NONE)),
                                querySubject);
                        // The Stats entry must hold the bytes of a zip archive. If it is missing
                        // or of another type, the exception is caught at the end of this lambda
                        // and this test gets no file.
                        byte[] bytes = (byte[]) IDataUtil.get(execPathArr.getCursor(), InstWrap.ename(IDataToken.Stats));
                        String zipUuid = UUID.randomUUID().toString();
                        // The archive gets a random name inside resultDirectory.
                        // extractIdataFromArchive deletes it again.
                        Path execPathArchive = Paths.get(resultDirectory, zipUuid + ".zip");
                        IDataJSONCoder coder = new IDataJSONCoder();
                        // If writing the bytes fails, the error is only logged and extraction
                        // still runs on whatever was written.
                        execPathArchive.toFile().createNewFile();
                        try (FileOutputStream stream = new FileOutputStream(execPathArchive.toFile())) {
                            stream.write(bytes);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // retrieve the executionPath idata and create separate json files
                        List<IData>  iDataList=new ArrayList<IData>();
                       extractIdataFromArchive(resultDirectory, execPathArchive, coder, iDataList);
                        // retrieve the idata of the tested service if repeated test case or webservice endpoint used.
                        int indexOfTestInIdataArray = 0;
                        // With a single decoded entry, index 0 is used. With several, the scan
                        // picks an entry by its first sub-instruction's namespace name.
                        if (iDataList.size() > 1) {
                            //get the expected service to be invoked.
                            String serviceUnderTest = testDescription.testCaseService.get(testIndex);
                            for (int i = 0; i < iDataList.size(); i++) {
                                // A null entry ends the scan early, and the entries after it are
                                // not considered.
                                if (iDataList.get(i) == null) break;
                                ExecPathItem<Instruction> execpathitem = new ExecPathItem<>();
                                execpathitem.setTypeArgumentClass(Instruction.class);
                                execpathitem.setIData(iDataList.get(i));

                                if (!execpathitem.sub_instructions.isEmpty() &&
                                        serviceUnderTest.equals(execpathitem.sub_instructions.get(0).element.NSName)) {
                                    // The loop does not stop on a match, so when several entries
                                    // start with the expected service, the last one wins. For
                                    // example, matches at 0 and 2 give index 2.
                                    indexOfTestInIdataArray = i;
                                }
                            }
                        }
                        // With the designer flag set, the chosen IData is written unchanged.
                        // Removing it from the local list has no effect on the output.
                        if (designerInvokeSourceL && !iDataList.isEmpty()) {
                            writeStreamsToJSONFile(iDataList.get(indexOfTestInIdataArray), resultDirectory + File.separator + REPORTFILE_PREFIX_EIC + testUuid + FILEEXTENSION_JSON);
                            iDataList.remove(indexOfTestInIdataArray);
                        } else if (!designerInvokeSourceL && !iDataList.isEmpty()) {
                            // Without the flag, the entry is re-read as MinifiedInstruction so
                            // that unassigned properties are dropped. The root is relabeled with
                            // the test case id and the TestCase flow type.
                            ExecPathItem<MinifiedInstruction> execpathitem = new ExecPathItem<>();
                            execpathitem.setTypeArgumentClass(MinifiedInstruction.class);
                            execpathitem.setIData(iDataList.get(indexOfTestInIdataArray));
                            iDataList.remove(indexOfTestInIdataArray);

                            execpathitem.element.setDisplayText(testDescription.testCaseId.get(testIndex));
                            execpathitem.element.setFlowType(InstWrap.ename(IDataToken.TestCase));
                            writeStreamsToJSONFile(execpathitem.getIData(), resultDirectory + File.separator + REPORTFILE_PREFIX_EIC + testUuid + FILEEXTENSION_JSON);
                        } else {
                            //Missing execution model outputs a ghost instruction!
                            ExecPathItem<Instruction> execpathitem = new ExecPathItem<Instruction>(Instruction.ghostPlaceHolder());
                            execpathitem.element.setDisplayText(testDescription.testCaseId.get(testIndex));
                            execpathitem.element.setCurrentPath(testUuid);
                            Instruction childInstruction = new Instruction().setID(-2);
                            childInstruction.setServiceType("java/error");
                            childInstruction.setServiceName(testDescription.testCaseService.get(testIndex));
                            childInstruction.setDisplayText(testDescription.testCaseService.get(testIndex) + TestSuiteMessages.cc_serviceNotInvoked);
                            execpathitem.addChild(childInstruction);

                            writeStreamsToJSONFile(execpathitem.getIData(), resultDirectory + File.separator + REPORTFILE_PREFIX_EIC + testUuid + FILEEXTENSION_JSON);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            });
        }
    }

    /**
     * Decodes every zip entry as JSON IData into iDataList, in archive order. Each entry is first
     * written to a file under resultDirectory and then read back.
     */
    private void extractIdataFromArchive(String resultDirectory, Path execPathArchive, IDataCoder coder, List<IData> iDataList) {
        try (FileInputStream fis = new FileInputStream(execPathArchive.toFile());
             ZipInputStream zis = new ZipInputStream(fis)) {
            // The canonical base path is compared with each entry's canonical path. Entries
            // resolving outside resultDirectory, or to the directory itself, are skipped without
            // being written or decoded.
            Path baseDir = new File(resultDirectory).getCanonicalFile().toPath();
            ZipEntry zipEntry = zis.getNextEntry();
            while (zipEntry != null) {
                File tempZipEntryFile = new File(resultDirectory, zipEntry.getName());
                Path entryPath = tempZipEntryFile.getCanonicalFile().toPath();
                if (!entryPath.startsWith(baseDir) || entryPath.equals(baseDir)) {
                    zipEntry = zis.getNextEntry();
                    continue;
                }
                byte[] buffer = new byte[1024];
                try (FileOutputStream fos = new FileOutputStream(tempZipEntryFile)) {
                    int len;
                    while ((len = zis.read(buffer)) > 0) {
                        fos.write(buffer, 0, len);
                    }
                    // A decode failure for one entry is logged and that entry is left out of the
                    // list, while later entries are still processed.
                    IData decodeFromBytes = coder.decodeFromBytes(Files.readAllBytes(tempZipEntryFile.toPath()));
                    iDataList.add(decodeFromBytes);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The temporary entry file is deleted whether or not decoding succeeded, so
                    // only the caller's JSON outputs remain.
                    tempZipEntryFile.delete();
                }
                zipEntry = zis.getNextEntry();
            }
            zis.closeEntry();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The archive itself is deleted even when opening or reading it fails.
            execPathArchive.toFile().delete();
        }
    }

    /**
     * Writes the execution model of each test case invocation, taking the mocked services into account.
     */
    public void splitpersistExecutionModel(IData elementInstructionCoverage, List<SessionInfo.TestDescription> testDescriptions,
                                    List<SessionInfo.ServiceMockUsage> mockUsages, String resultDirectory) {
        // Expects Stats to be an IData array with one execution model per test invocation. A null
        // input, a missing array or an empty array returns without writing placeholders.
        if (elementInstructionCoverage == null) return;

        //retrieve statistics data from the start segment
        Object statobjs = IDataUtil.get(elementInstructionCoverage.getCursor(), InstWrap.ename(IDataToken.Stats));
        IData[] stats = null;
        if (statobjs instanceof IData[]) {
            stats = (IData[]) statobjs;
        }
        if (!(stats instanceof IData[]) || stats.length == 0) return; //no statistics available

        //Retrieve associated test description information and map it to the stats element
        List<String> tests = new ArrayList<>();
        List<String> uuids = new ArrayList<>();
        List<String> services = new ArrayList<>();
        List<String> suites = new ArrayList<>();
        for (SessionInfo.TestDescription testDescription : testDescriptions) {
            suites.add(testDescription.testSuiteId);
            List<String> testCaseId = testDescription.testCaseId;
            List<String> testCaseUuids = testDescription.testCaseUuids;
            List<String> testCaseService = testDescription.testCaseService;
            for (int i = 0; i < testCaseId.size(); i++) {
                tests.add(testCaseId.get(i));
                String testCaseUUID = testCaseUuids.get(i);
                uuids.add(testCaseUuids.get(i));
                // Service Might be a mock, retrieve the mock service associated if it involves mocks
                List<SessionInfo.ServiceMockUsage> testsWithMocks = Optional.ofNullable(mockUsages)
                        .orElse(new ArrayList<>())
                        .stream()
                        .filter(e1 -> testCaseUUID.equals(e1.getUniqueID())).collect(Collectors.toList());
                if (!testsWithMocks.isEmpty()) {
                    SessionInfo.ServiceMockUsage testWithMocks = testsWithMocks.get(0);
                    List<String> mockedServices = testWithMocks.getMockedServices();
                    // When the tested service is one of the mocked services, the expected service
                    // becomes the mock service at the same index. For example, mocked [a:svc] and
                    // mocks [a:svcMock] turn a:svc into a:svcMock.
                    int indexOf = mockedServices.indexOf(testCaseService.get(i));
                    if (indexOf != -1) services.add(testWithMocks.getMockServices().get(indexOf));
                    else services.add(testCaseService.get(i));
                } else services.add(testCaseService.get(i));
            }
        }

        IndexOutOfBoundsException testReportMismatch =
                new IndexOutOfBoundsException(TestSuiteMessages.cc_inconsistentReport);
        // More tests than stats entries only logs a stack trace. Processing continues, and
        // unmatched tests get placeholders below.
        if (tests.size() > stats.length) {
            try {
                throw testReportMismatch;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        for (int i = 0; i < stats.length; i++) {
            // A null stats entry ends the pass, so later entries are ignored.
            if (stats[i] == null) break;
            ExecPathItem<MinifiedInstruction> execpathitem = new ExecPathItem<>();
            execpathitem.setTypeArgumentClass(MinifiedInstruction.class);
            execpathitem.setIData(stats[i]);

            // The root's currentPath carries the test uuid, and it is looked up among the uuids
            // not yet matched.
            String uuidFromExecModel = execpathitem.element.currentPath;
            int indexOfMatchedTest = uuids.indexOf(uuidFromExecModel);
            List<ExecPathItem<MinifiedInstruction>> testServicesInst = execpathitem.sub_instructions;

            if (InstToken.Ghost.name().equals(execpathitem.element.flowType) && indexOfMatchedTest != -1) {

                // A matched ghost root must have at least one sub-instruction. The first one is
                // taken as the tested service.
                ExecPathItem<MinifiedInstruction> testServiceInst = testServicesInst.get(0);
                String testServiceName = testServiceInst.element.NSName;

                //Consistency Check of traversed service to sanity check the report
                boolean serviceNameMatched = (testServiceName == null || testServiceName.equals(services.get(indexOfMatchedTest)));

                if (!serviceNameMatched) continue;
                String testName = tests.get(indexOfMatchedTest);
                execpathitem.element.setDisplayText(testName);
                execpathitem.element.setFlowType(InstWrap.ename(IDataToken.TestCase));
                // Both the root's visit count and its visited-child count are raised by one before
                // the root is written as the test case node.
                execpathitem.element.visitCount += 1;
                execpathitem.element.visitedChildCount += 1;

                writeStreamsToJSONFile(execpathitem.getIData(), resultDirectory + File.separator + REPORTFILE_PREFIX_EIC + uuids.get(indexOfMatchedTest) + FILEEXTENSION_JSON);

                //Add Metadata information to the test description Idata
                //testName could have digits after a decimal point, flooring it will yield only the seq number
                int suiteSeq = (int) Math.floor(Float.parseFloat(testName.split(" ")[0]));
                SessionInfo.TestDescription testDescription = testDescriptions.get(suiteSeq);
                List<String> testCaseUuids = testDescription.testCaseUuids;
                for (int j = 0; j < testCaseUuids.size(); j++) {
                    if (testCaseUuids.get(j).equals(uuids.get(indexOfMatchedTest))) {
                        List<String> metadata = new ArrayList<>();
                        metadata.add(String.valueOf(execpathitem.element.childCount));
                        metadata.add(String.valueOf(execpathitem.element.visitedChildCount));
                        metadata.add(String.valueOf(testServiceInst.element.flowType));
                        String serviceType = String.valueOf(testServiceInst.element.serviceType);
                        metadata.add(serviceType != null ? serviceType : ""); // since metadata is extracted as strings this is not required
                        // The metadata list must already have an element at position j, because
                        // set replaces it and does not append. Fields are child count, visited
                        // child count, flow type and service type of the tested service.
                        testDescription.getTestMetadata().set(j, metadata);
                        break;
                    }
                }

                //Remove the ones that have been used up at the 1st iteration
                uuids.remove(indexOfMatchedTest);
                tests.remove(indexOfMatchedTest);
                services.remove(indexOfMatchedTest);

            }
        }

        //Now there are unused keys which might have not been invoked, so report it to the model
        for (int i = 0; i < tests.size(); i++) {
            // Each test left over gets the same ghost placeholder as in splitpersistExecutionPath,
            // using its expected service, which may be the mock name.
            ExecPathItem<Instruction> execpathitem = new ExecPathItem<Instruction>(Instruction.ghostPlaceHolder());
            execpathitem.element.setDisplayText(tests.get(i));
            execpathitem.element.setCurrentPath(uuids.get(i));
            Instruction childInstruction = new Instruction().setID(-2);
            childInstruction.setServiceType("java/error");
            childInstruction.setServiceName(services.get(i));
            childInstruction.setDisplayText(services.get(i) + TestSuiteMessages.cc_serviceNotInvoked);
            execpathitem.addChild(childInstruction);

            writeStreamsToJSONFile(execpathitem.getIData(), resultDirectory + File.separator + REPORTFILE_PREFIX_EIC + uuids.get(i) + FILEEXTENSION_JSON);
        }
    }

    /**
     * Saves all test descriptions into a single json file.
     */
    public void persistTestDetails(List<SessionInfo.TestDescription> testDescriptions, String resultDirectory) {
        // A null list writes nothing, while an empty list still writes a file with an empty data
        // array.
        if (testDescriptions == null) return;
        IData data = IDataFactory.create();
        IDataCursor cursor = data.getCursor();

        // The flag is read from a runner property that defaults to false and is stored next to the
        // descriptions.
        IDataUtil.put(data.getCursor(), InstWrap.ename(IDataToken.includeExecutionPathReport),
                Boolean.parseBoolean(UTFSuiteCompositeRunner.getProperty("webMethods.test.profile.result.includeExecutionModelReport", "false")));
        //Convert the Descriptions to IData
        IData[] testDescriptionsIdata = new IData[testDescriptions.size()];
        // Array order follows list order, so an element's index matches the description position
        // used by splitpersistExecutionModel.
        for (int i = 0; i < testDescriptions.size(); i++) {
            IData testsData = testDescriptions.get(i).getIData();
            testDescriptionsIdata[i] = testsData;
        }
        IDataUtil.put(data.getCursor(), InstWrap.ename(IDataToken.data), testDescriptionsIdata);
        cursor.destroy();
        writeStreamsToJSONFile(data, resultDirectory + File.separator + REPORTFILE_COVERAGE_TEST_DESCRIPTIONS + FILEEXTENSION_JSON);

    }

    /**
     * Encodes the IData as XML into chosenFile, replacing any earlier content. Failures are only
     * printed, so the caller cannot tell whether the file was written.
     */
    public void writeStreamsToXMLFile(IData input, String chosenFile) {
        FileOutputStream fos = null;
        IDataXMLCoder coder = new IDataXMLCoder();
        try {
            File file = new File(chosenFile);
            file.createNewFile();
            fos = new FileOutputStream(file);
            coder.encode(fos, input);
        } catch (InvalidDatatypeException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) fos.close();
            } catch (IOException e) {}
        }
    }

    /**
     * Every JSON file of this class goes through here. An existing file is truncated by
     * FileOutputStream, and errors are printed, not thrown. The stream is closed in finally even
     * when encoding fails.
     */
    public void writeStreamsToJSONFile(IData input, String chosenFile) {
        FileOutputStream fos = null;
        IDataJSONCoder coder = new IDataJSONCoder();
        try {
            File file = new File(chosenFile);
            file.createNewFile();
            fos = new FileOutputStream(file);
            coder.encode(fos, input);
        } catch (InvalidDatatypeException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) fos.close();
            } catch (IOException e) {}
        }
    }

    /**
     * Minified instruction does not contain the properties whose values are not assigned.
     * This allows us to reduce the number of properties that is written to the JSON File and saves space.
     */
    public static class MinifiedInstruction extends Instruction {


        @Override
        public IData getIData() {
            // Only properties whose value is not null go into the map, which is then turned into a
            // flat IData.
            Map<String, String> collector = new HashMap<>();
            addIfnotNull(collector, InstWrap.ename(InstToken.Type), this.flowType);
            addIfnotNull(collector, InstWrap.ename(InstToken.serviceType), this.serviceType);
            // The count fields pass through String.valueOf before the null check.
            addIfnotNull(collector, InstWrap.ename(InstToken.visitCount), String.valueOf(this.visitCount));
            addIfnotNull(collector, InstWrap.ename(InstToken.displayText), this.displayText);
            addIfnotNull(collector, InstWrap.ename(InstToken.childCount), String.valueOf(this.childCount));
            addIfnotNull(collector, InstWrap.ename(InstToken.visitedChildCount), String.valueOf(this.visitedChildCount));
            addIfnotNull(collector, InstWrap.ename(InstToken.mockType), this.mockType);
            // Each map entry becomes a key/value pair for IDataFactory.create. HashMap gives no
            // fixed key order in the output.
            Object[][] objArr = collector.entrySet().stream().map(e -> new String[]{e.getKey(), e.getValue()}).toArray(String[][]::new);
            return IDataFactory.create(objArr);
        }

        /**
         * putIfAbsent keeps the first value stored for a key, so a later field with the same key
         * would not replace it.
         */
        private void addIfnotNull(Map<String, String> collector, String name, String value) {
            if (value != null) collector.putIfAbsent(name, value);
        }

    }


}
